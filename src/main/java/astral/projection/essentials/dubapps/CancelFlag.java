package astral.projection.essentials.dubapps;

/** The plain CancelableTask: a flag set from another thread. */
public class CancelFlag implements CancelableTask
{
  private volatile boolean cancelled;

  @Override
  public void cancel()
  {
    cancelled = true;
  }

  @Override
  public boolean isCancelled()
  {
    return cancelled;
  }
}
