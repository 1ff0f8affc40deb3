package prirono;

public final class Label {
    final String label;

    Label(String label) {
        this.label = label;
    }
}
