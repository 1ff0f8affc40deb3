package prirono;

/**
 * The option is valid only on HttpEndpoint configurations.
 */
public class ResponseFilter extends MandatoryTrueOption {

    public boolean isValid(ConfigNode config) {
        return config instanceof HttpEndpoint;
    }

    ResponseFilter(String name, int default_) {
        super(name, default_);
    }
}
