package agent;

/**
 * Calls back external processing
 */
public interface ListCallback
{
    void onChoice(ItemListCanvas list, int index, boolean editable);
}
