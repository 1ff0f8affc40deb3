package prirono;

/**
 * Each submit opens a new endpoint to url's authority. It connects with auth when one is set,
 * otherwise it fetches directly.
 */
public class HttpFetchLauncher implements TaskExecutor {

    public void submit(Runnable r_) {

        HttpEndpoint u3_;
        u3_ = new HttpEndpoint("", url.getAuthority());
        SizedCache l2_;
        if (auth != null) {

            l2_ = u3_.connect(HttpLogSender.programOf(host)
                    .getConnectionContext(), auth, options);
        } else {
            l2_ = u3_.connect(HttpLogSender.programOf(host), options);
        }
        // 20 s. The callback is set only after start.
        l2_.setTimeout(20000);
        l2_.start();
        l2_.submit(new SendRequestTask(this, handlers, l2_, filters, r_));
    }

    final HttpLogSender host;
    private final Url          url;
    private final ConnectionType       auth;
    private final HttpRequestHeader          options;
    private final KeyedValue[] handlers;
    private final HttpResponse[]      filters;

    HttpFetchLauncher(HttpLogSender host_, Url url_, ConnectionType auth_,
            HttpRequestHeader options_, KeyedValue[] handlers_, HttpResponse[] filters_) {
        host = host_;
        url = url_;
        auth = auth_;
        options = options_;
        handlers = handlers_;
        filters = filters_;
    }

}
