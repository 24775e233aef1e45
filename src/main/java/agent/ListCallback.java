package agent;

/**
 * Calls back external processing
 */
public interface ListCallback
{
    void onChoice(ItemListCanvas list, int id, boolean selected);
}
