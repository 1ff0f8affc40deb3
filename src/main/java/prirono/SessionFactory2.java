package prirono;

public interface SessionFactory2 {

  /**
   * Shared default instance, built once as a NullFactory.
   */
  SessionFactory2 defaultFactory = new NullFactory();

  SizedCache intercept(ConnectionContext stage,
          HttpEndpoint he,
          ConnectionType tm,
          HttpRequestHeader request);

  AbstractRequest interceptBody(ConnectionContext y,
          HttpEndpoint he,
          ConnectionType tm,
          HttpRequestHeader request);

}
