/*
 * Describes one change to the list: an item plus an add, remove or update type. From the current
 * list it works out where the item comes from and where it goes. DDTransaction builds these
 * objects, and DDFakeListView calls calculateTargetIndex when an operation is applied.
 */
package com.dd.template.android.libs.DDFakeListView;

import java.util.ArrayList;

public class DDOperation<T> {
    public enum OPERATION_TYPE {
        PREPEND,
        APPEND,
        INSERT,
        REMOVE,
        UPDATE
    }

    private T               item;
    /**
     * Only INSERT reads this value; it stays -1 unless setTargetIndex is called.
     */
    private int             targetIndex = -1;
    private OPERATION_TYPE  operationType;

    public DDOperation(T _item, OPERATION_TYPE _operationType) {
        item = _item;
        operationType = _operationType;
    }

    public T getItem()                           { return item; }
    public OPERATION_TYPE getOperationType()  { return operationType; }
    public void     setTargetIndex(int _targetIndex)    { targetIndex = _targetIndex; }

    /**
     * Gives -1 for the add types, which have no source. For REMOVE and UPDATE it gives the
     * equals-based index, or -1 when the item is absent.
     */
    public int calculateSourceIndex(ArrayList<T> list) {
        int sourceIndex = -1;
        if (operationType == OPERATION_TYPE.PREPEND
            || operationType == OPERATION_TYPE.APPEND
            || operationType == OPERATION_TYPE.INSERT)
            sourceIndex = -1;
        else if (operationType == OPERATION_TYPE.REMOVE)
            sourceIndex = list.indexOf(item);
        else if (operationType == OPERATION_TYPE.UPDATE)
            sourceIndex = list.indexOf(item);
        return sourceIndex;
    }

    /**
     * For example, on a list of 4 items PREPEND gives 0, APPEND gives 4 and INSERT gives the
     * stored index. REMOVE gives -1, and UPDATE gives the item's current index.
     */
    public int calculateTargetIndex(ArrayList<T> list) {
        int targetIndex = -1;
        if (operationType == OPERATION_TYPE.PREPEND)
            targetIndex = 0;
        else if (operationType == OPERATION_TYPE.APPEND)
            targetIndex = list.size();
        else if (operationType == OPERATION_TYPE.INSERT)
            targetIndex = this.targetIndex;
        else if (operationType == OPERATION_TYPE.REMOVE)
            targetIndex = -1;
        else if (operationType == OPERATION_TYPE.UPDATE)
            targetIndex = list.indexOf(item);
        return targetIndex;
    }

}
