package prirono;

public class DefaultFactory implements SessionFactory3
{
    DefaultFactory()
    {
    }


    @Override
    public ServiceChannel create(ScheduledTask service)
    {
        // The service is ignored, and each call returns a new Service2.
        return new Service2();
    }
}
