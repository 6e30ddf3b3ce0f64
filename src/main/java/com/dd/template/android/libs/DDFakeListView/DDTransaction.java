/*
 * Records an ordered batch of list changes as DDOperation objects. DDFakeListView.applyTransaction
 * applies them in the order they were added.
 */
package com.dd.template.android.libs.DDFakeListView;

import java.util.ArrayList;

public class DDTransaction<T> {
    /**
     * Insertion order is the order of application; later operations see the list as earlier ones
     * left it.
     */
    private ArrayList<DDOperation> operations;

    public DDTransaction() {
        operations = new ArrayList<DDOperation>();
    }

    public ArrayList<DDOperation> getOperations() {
        return operations;
    }

    /**
     * Adding operations
     */
    public void prepend(T item) {
        DDOperation operation = new DDOperation(item, DDOperation.OPERATION_TYPE.PREPEND);
        operations.add(operation);
    }

    public void append(T item) {
        DDOperation operation = new DDOperation(item, DDOperation.OPERATION_TYPE.APPEND);
        operations.add(operation);
    }

    /**
     * targetIndex counts positions in the list as it stands when this operation runs, after the
     * earlier operations in the transaction.
     */
    public void insert(T item, int targetIndex) {
        DDOperation operation = new DDOperation(item, DDOperation.OPERATION_TYPE.INSERT);
        operation.setTargetIndex(targetIndex);
        operations.add(operation);
    }

    /**
     * Matches the shown item by equals, not by identity.
     */
    public void remove(T item) {
        DDOperation operation = new DDOperation(item, DDOperation.OPERATION_TYPE.REMOVE);
        operations.add(operation);
    }

    public void update(T item) {
        DDOperation operation = new DDOperation(item, DDOperation.OPERATION_TYPE.UPDATE);
        operations.add(operation);
    }
}
