/*
 * Unchecked exception for taking from a queue that holds nothing.
 */
package pipeline;

public class EmptyQueueException extends RuntimeException 
{
}
