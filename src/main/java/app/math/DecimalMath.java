/*
 * Arithmetic helpers that convert each double through its decimal string into BigDecimal, compute
 * exactly, and convert back, rounding half-up for division and rounding.
 */
package app.math;

import java.math.BigDecimal;

/**
 * Simple class for addition, subtraction, multiplication, and
 * division on <CODE>double</CODE>s implemented using <CODE>BigDecimal</CODE>s.
 */

public class DecimalMath
{
    private static final int DEFAULT_SCALE = 10;

    private DecimalMath()
    {
    }

    private static BigDecimal getBigDecimal( double a )
    {
        // The string form keeps the short decimal, so 0.1 becomes exactly 0.1, and adding 0.1 and
        // 0.2 gives 0.3 rather than 0.30000000000000004.
        return new BigDecimal( Double.toString( a ) );
    }

    public static double add2( double a, double b )

    {
        return getBigDecimal( a ).add( getBigDecimal( b ) ).doubleValue();
    }

    public static double subtract2( double a, double b )

    {
        return getBigDecimal( a ).subtract( getBigDecimal( b ) ).doubleValue();
    }

    public static double multiply2( double a, double b )

    {
        return getBigDecimal( a ).multiply( getBigDecimal( b ) ).doubleValue();
    }

    public static double divideWithDefaultScale( double a, double b )

    {
        return divide2( a, b, DEFAULT_SCALE );
    }

    public static double divide2( double a, double b, int scale )

    {
        if ( scale < 0 )
        {
            throw new IllegalArgumentException( "The scale must be a positive integer or zero" );
        }
        // Dividing by zero throws ArithmeticException from BigDecimal.
        return getBigDecimal( a ).divide( getBigDecimal( b ), scale, BigDecimal.ROUND_HALF_UP ).doubleValue();
    }

    public static double round( double value, int scale )

    {
        if ( scale < 0 )
        {
            throw new IllegalArgumentException( "The scale must be a positive integer or zero" );
        }

        // Dividing by one only applies the scale: round(2.345, 2) gives 2.35, since 2.345 is held
        // exactly here.
        return getBigDecimal( value ).divide( BigDecimal.ONE, scale, BigDecimal.ROUND_HALF_UP ).doubleValue();
    }
}
