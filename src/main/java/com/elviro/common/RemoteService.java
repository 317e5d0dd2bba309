package com.elviro.common;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Extends Remote, so each method must declare RemoteException to be callable over RMI.
 */
public interface RemoteService extends Remote
{
  /**
   * Invokes Method With Remote SessionKey
   * 
   * @param serviceName
   *          id of the service.
   * @param methodName
   *          id of the method being invoked.
   * @param args
   *          an array of input arguments.
   * @param sessionKey
   *          key used to perform the method.
   * @param clientDataVersion
   *          client data version
   * @return an object representing the return value of the method.
   */
  public Object invoke(String serviceName, String methodName, Object[] args,
      String sessionKey, long clientDataVersion) throws RemoteException;


  /**
   * Like invoke but without a session key; version is passed as a plain long.
   */
  public Object invokeSimple(String serviceName, String methodName,
      Object[] args,long version) throws RemoteException;
  

  /**
   * Get version of server for input session key.
   * 
   * @param sessionKey
   *          session key
   * @return server data version
   */
  public long getVersionFor(SessionKey sessionKey) throws RemoteException;
  
  /**
   * Get version of server.
   * 
   * @return server data version
   */
  public long getVersion() throws RemoteException;


  /**
   * set version of server.
   * 
   * @param version
   *          server data version
   */
  public void setVersion(long version) throws RemoteException;
  
	
}
