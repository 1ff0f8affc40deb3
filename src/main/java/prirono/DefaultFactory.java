package prirono;

public class DefaultFactory implements ServiceChannelFactory
{
    DefaultFactory()
    {
    }


    @Override
    public ServiceChannel create(ScheduledTask service)
    {
        // The service is ignored, and each call returns a new NullService.
        return new NullService();
    }
}
