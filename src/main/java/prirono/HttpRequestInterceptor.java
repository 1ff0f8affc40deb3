package prirono;

public interface HttpRequestInterceptor {

  /**
   * Shared default instance, built once as a NullFactory.
   */
  HttpRequestInterceptor defaultFactory = new NullFactory();

  SizedCache intercept(ConnectionContext stage,
          HttpEndpoint he,
          ConnectionType tm,
          HttpRequestHeader request);

  AbstractRequest interceptBody(ConnectionContext y,
          HttpEndpoint he,
          ConnectionType tm,
          HttpRequestHeader request);

}
