package agent;

/**
 * A task the timer runs
 */
public interface TaskAction
{
}
