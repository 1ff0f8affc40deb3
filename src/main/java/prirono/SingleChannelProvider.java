package prirono;

public class SingleChannelProvider extends EntryListBase {
    private final AddressSet channel;

    SingleChannelProvider(AddressSet channel) {
        super();
        this.channel = channel;
    }

    @Override
    public AddressSet elementAt(int index) {
        return this.channel;
    }

    @Override
    public int size() {
        return 1;
    }
}
