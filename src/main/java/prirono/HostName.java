package prirono;

import prirono.util.Hasher;
import prirono.util.TextAppender;
import prirono.util.TextBuffer;
import prirono.util.Transformer2;

/**
 * An immutable host name: up to six labels indexed by kind 0–5, plus domain, port and scope.
 */
public final class HostName implements Transformer2
{
    private final String[] labels;
    public final int port;
    public final DottedName domain;
    public final int scope;
    private final int hash;
    private final int portHash;
    /**
     * EMPTY has no labels, port -1 and scope 0.
     */
    public static final HostName EMPTY = new HostName(new String[6], -1, 0, DottedName.EMPTY);

    private boolean matches(Object o,
                            boolean useDomain,
                            boolean usePort)
    {
        if (o instanceof HostName)
        {
            HostName other = (HostName) o;

            // labels are interned, so identity comparison is enough
            for (int i = 0; i < 6; i++)
            {
                if (other.labels[i] != this.labels[i]) return false;
            }

            // equals checks domain and scope but never port.
            if (useDomain && !this.domain.equals(other.domain)) return false;
            if (usePort && this.port != other.port) return false;
            return this.scope == other.scope;
        }

        return false;
    }

    private HostName(String[] names,
                     int port,
                     int scope,
                     DottedName domain)
    {
        // Arrays of six or more are kept as given, not copied. Shorter ones are padded with nulls
        // up to six.
        if (names.length >= 6)
        {
            this.labels = names;
        }
        else
        {
            this.labels = new String[6];
            for (int i = 0; i < names.length; i++) this.labels[i] = names[i];
        }
        this.port = port;
        this.domain = domain;
        this.scope = scope;
        // hash covers domain but not port; portHash covers port but not domain. A port of 0 adds
        // nothing to either.
        this.hash = hashOf(domain, 0, names, scope);
        this.portHash = hashOf(null, port, names, scope);
    }

    public static int hashOf(DottedName domain,
                             int port,
                             String[] labels,
                             int scope)
    {
        Hasher tunneling = new Hasher();

        if (domain != null)
        {
            tunneling.addInt(domain.hashCode());
        }
        if (port != 0)
        {
            tunneling.addInt(port);
        }

        tunneling.addInt(scope);
        for (int i = 0; i < labels.length; i++)
        {
            if (labels[i] != null)
            {
                tunneling.addInt(labels[i].hashCode());
            }
        }
        return tunneling.hash();
    }

    public TextAppender appendTo(TextAppender b,
                                 short kindSet)
    {
        for (int i = 0; i < 6; i++)
        {
            // Bit i of kindSet selects label i. For example, 17 selects labels 0 and 4, and 16
            // selects only label 4.
            if (((1 << i & kindSet) != 0) && (this.labels[i] != null))
            {
                b.appendOrNull(this.labels[i]).appendChar('.');
            }
        }
        b.appendObject(this.domain);
        if (this.scope != 0)
        {
            b.appendChar('[');
            b.appendInt(this.scope);
            b.appendChar(']');
        }

        return b;
    }

    public String format(short flags)
    {
        TextBuffer b = new TextBuffer(64);
        appendTo(b, flags);
        return b.toString();
    }

    public HostName withLabel(int kind,
                              String label)
    {
        String[] newKinds = new String[6];
        System.arraycopy(this.labels, 0, newKinds, 0, 6);
        // Labels are interned so that the identity comparison in matches holds.
        newKinds[kind] = (label == null ? null : label.intern());
        return new HostName(newKinds, this.port, this.scope, this.domain);
    }

    @Override
    public TextAppender transform(TextAppender b)
    {
        // When label 3 is the unicast-server role, label 0 is printed too; otherwise only label 4
        // is printed.
        return this.labels[3] == ServerRoles.UNICAST_SERVER ? appendTo(b, (short) 17) : appendTo(b, (short) 16);
    }

    @Override
    public int hashCode()
    {
        // Excludes the port, matching equals.
        return this.hash;
    }

    public HostName withDomain(String label)
    {
        // Shares the labels array, which HostName never writes after construction.
        return new HostName(this.labels, this.port, this.scope, this.domain.append(label));
    }

    @Override
    public String toString()
    {
        TextBuffer b = new TextBuffer(32);
        transform(b);
        return b.toString();
    }

    public HostName withScope(int newScope)
    {
        return new HostName(this.labels, this.port, newScope, this.domain);
    }

    @Override
    public boolean equals(Object o)
    {
        return matches(o, true, false);
    }

}
