/*
 * Reads the timeservers node from the configuration and hands the parsed addresses to the owning
 * getter; when the node is missing or yields no addresses, it logs the failure and activates the
 * owner's slot 40021 instead.
 */
package prirono;

import prirono.util.xml.XmlNode;

public class TimeserverFetchTask implements Runnable
{
    final TimeGetter owner;
    
    TimeserverFetchTask(TimeGetter owner, ConfigLoader config)
    {
        this.owner = owner;
        this.config = config;
    }

    private final ConfigLoader config;

    public void run()
    {
        XmlNode node = this.config.getNode("timeservers");

        if (node == null)
        {
            Log2.log((Object) "{%]Qjr", "{%]mwZ", 12, "{%]GZg");

            TimeGetter.activateSlotOf(this.owner, 40021);
        } else
        {
            AddressSet addresses = AddressParser.parse(node, 138);

            if (addresses.isEmpty())
            {
                Log2.log("Dirserver gave no good timeservers addresses",
                       "Cannot locate timeserver",
                       5,
                       "{%]GZg");
                TimeGetter.activateSlotOf(this.owner, 40021);
            } else
            {
                // Addresses are only added when at least one survived parsing.
                TimeGetter.addTimeserversTo(this.owner, addresses);
            }
        }
    }
}
