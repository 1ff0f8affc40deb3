package prirono;

public final class ConnectAttempt extends PooledTask implements ResponseMatcher, IntListener, Runnable {
  @Override
  public String toString() {
    return config.config.getMethod()+" "+config.config.getPath() +" from "+loader.getName();
  }

  /**
   * Arms the timeout and stamps the start time for route timing. It then wires this attempt into
   * the loader as listener, store and completion, before starting the loader.
   */
  @Override
  protected void begin() {
    setWaiting(false);
    startTime = (int) timer.now();
    Log2.log((Object) (config+"{%]LqL"+loader.getName()),15,config.name);
    // A maxSize of zero leaves the loader's own limit in place.
    if(config.maxSize!=0L) {
      loader.maxSize = config.maxSize;
    }
    loader.policy = config;
    loader.listener = this;
    loader.store = this;
    loader.submit((Runnable) this);
    loader.start();    
  }
  
  @Override
  protected void onStart() {
    // An attempt that stops without having connected records -1 for its route index instead of an
    // elapsed time.
    if(!isConnected() && !isInProgress()) {
      config.routes.record(index,-1);
    }
    super.onStart();
  }

  ConnectAttempt(ConnectionChannel owner, ConnectionType headers, HttpEndpoint loader,int index) {
    super(owner);
    this.config = owner;
    this.index = index;
    ConnectionContext handler = timer.getConnectionContext();
    if(owner.isRetryable()) {
      this.loader = new DataReader(loader.fetchBodyWith(handler,headers,owner.config));
    } else {
      this.loader = loader.connect(handler,headers,owner.config);
    }
    attach(this.loader);
  }

  /**
   * 40001 keeps the loader attached and waits. 40021 closes the loader but completes with 40001.
   * 40036 reports the response and completes with 40036. Any other code is logged, the loader is
   * closed and the attempt completes with that code.
   */
  @Override
  public boolean matches(HttpResponse response) {
    detach(loader);
    logOnce(response);
    int code = config.checkResponse(loader,response);
    switch(code) {
    case 40001:
      recordElapsed();
      attach(loader);
      setWaiting(true);
      return true;
    case 40021:
      recordElapsed();
      loader.close();
      config.onResponse(response,this);
      applyState(40001);
      return false;
    case 40036:
      recordElapsed();
      config.onResponse(response,this);
      break;
    default:
      Log2.log((Object) ("{%]QHf"+loader.getName()+"{%]Zce"+StatusCodes.describe(code)),12,config.name);
      loader.close();
      break;
    }
    applyState(code);
    return false;
  }

  private void logOnce(HttpResponse response) {
    if(!warned ) {
      Log2.log((Object) (loader.getName()+"{%]r5f"+response.getStatusLine()),15,config.name);
      warned=true;
    }
  }

  /**
   * A startTime of 0 means the time is already recorded, so each attempt records at most once.
   */
  private void recordElapsed() {
    if(startTime!=0) {
      config.routes.record(index,(int)timer.now()-startTime);
      startTime=0;
    }
  }

  final SizedCache loader;
  final int index;
  int startTime;
  private boolean warned;
  final ConnectionChannel config;
  @Override
  public void run() {
    // A finished attempt ignores a late completion.
    if(hasEnded() ) {
      return;
    }
    if(!loader.isConnected()) {
      Log2.log((Object) ("{%]cXZ"+loader.getName()+"{%]Zce"+loader.getLabel()),12,config.name);
      adoptResult((StateReader) loader,"loader");
    } else {
      HttpResponse response = loader.getCacheEntry();
      logOnce(response);
      int code = config.checkResponse(loader,response);
      switch(code) {
      default:
        Log2.log((Object) ("{%]f6K"+loader.getName()+"{%]Zce"+StatusCodes.describe(code)),12,config.name);
        applyState(code);
        break;
      case 40021:
      case 40001: // Success
        recordElapsed();
        config.onResponse(response,this);
        applyState(40001);
        break;
      }
    }
  }

  @Override
  public void onValue(int i) {
    // Any nonzero value switches to waiting. The value is always forwarded to a pending request
    // when one exists.
    if(i!=0) {
      setWaiting(true);
    }
    if(config.pendingRequest!=null) {
      config.pendingRequest.onValue(i);
    }    
  }
  
  /**
   * Waiting arms waitTimeout with no end offset. Otherwise the timeout depends on whether the
   * loader is enabled, and endOffset becomes now plus connectTimeout.
   */
  private void setWaiting(boolean on) {
    if(on) {
      arm(config.readTimeout);
      endOffset=Long.MAX_VALUE; // No timeout while waiting
    } else {
      if(loader.isEnabled()) {
        arm(config.readTimeout);
      } else {
        arm(config.timeout);
      }
      endOffset = timer.now() + config.connectTimeout;
    }    
  }

}
