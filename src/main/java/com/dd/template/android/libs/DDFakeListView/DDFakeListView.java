/*
 * Shows a list of items as child views of a LinearLayout, changed in batches through DDTransaction
 * objects. applyTransaction clones each operation's item and posts one UI-thread runnable per
 * operation. That runnable changes the items list and the matching child view at the same index,
 * then updates a shared DDTransactionSummary. A final posted runnable reports the summary and
 * collected exceptions to onTransactionComplete. The runnables, getClonedItems and clear all hold
 * this object's lock, so the items list and the children stay in step.
 */
package com.dd.template.android.libs.DDFakeListView;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dd.template.android.libs.shared.DDCloneable;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Invariant: items.get(i) is the item shown by rootView.getChildAt(i) for every index i.
 */
public abstract class DDFakeListView<T> {

    private Context                 ctx;
    private LinearLayout            rootView;
    private ArrayList<T>            items;
    private boolean debugMode = false;
    public static final String      TAG = "DDFakeListView";
    private LayoutInflater li;

    /**
     * Binds item data into a view; it is called after createView for adds and on every update.
     */
    public abstract void        fillView(int position, final T item, final View view, LayoutInflater li);
    /**
     * On update, returning true builds a new view through createView; returning false refills the
     * existing child.
     */
    public abstract boolean     recreateView(T item);
    /**
     * Receives null as the view for adds and the current child for updates that recreate the view.
     */
    public abstract View        createView(int position, T item, View view, LayoutInflater li);
    /**
     * Called on the UI thread after all posted operations, or at once on the calling thread for an
     * empty transaction.
     */
    public abstract void        onTransactionComplete(DDTransactionSummary transactionSummary, ArrayList<Exception> exceptions);

    public DDFakeListView(Context _ctx, LinearLayout _rootView) {
        init(_ctx, _rootView, false);
    }

    public DDFakeListView(Context _ctx, LinearLayout _rootView, boolean _debugMode) {
        init(_ctx, _rootView, _debugMode);
    }

    private void init(Context _ctx, LinearLayout _rootView, boolean _debugMode) {
        setDebugMode(_debugMode);
        ctx = _ctx;
        rootView = _rootView;
        // ctx must be an Activity, since every UI change is posted through a cast to Activity. The
        // inflater is fetched once and passed to every callback.
        li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<T>();
    }

    /**
     * NOTE: Function is Synchronized!
     * NOTE: All items added to the FakeListView must implement DDCloneable Interface
     */
    public synchronized void applyTransaction(DDTransaction transaction) {

        // Setup vars for use during this transaction
        final DDTransactionSummary summary = new DDTransactionSummary();
        // Collects errors from cloning and posting; the summary counts are filled in later by the
        // posted runnables.
        final ArrayList<Exception> errors  = new ArrayList<Exception>();

        //Initialize transaction summary
        summary.numItemsBefore = items.size();

        //Skip transaction?
        if (transaction.getOperations().size() == 0) {
            // For an empty transaction, onTransactionComplete runs directly here instead of on the
            // UI thread.
            summary.numItemsAfter = summary.numItemsBefore;
            onTransactionComplete(summary, errors);
            logDebug("no operations in transaction, skipping");
            return;
        } else {
            logDebug("==== STARTED APPLYING OPERATIONS ====");
        }

        // View changes are posted to the UI thread
        ArrayList<DDOperation> operations = transaction.getOperations();
        for(DDOperation operation : operations) {
            try {
                final T originalOperationItem = (T) operation.getItem();
                // A non-cloneable item is recorded as an error and skipped, and the remaining
                // operations still run.
                if (!(originalOperationItem instanceof DDCloneable)) {
                    errors.add(new Exception(String.format("Item must be instance of DDCloneable: %s", originalOperationItem.toString())));
                    continue;
                }
                // The list stores the result of clone(), not the caller's object.
                final T operationItem = (T)((DDCloneable) originalOperationItem).clone();
                // Each posted operation runs under this list's lock, and finds its index or item
                // when it runs, as an earlier posted operation may have changed the list.
                switch(operation.getOperationType()) {
                case APPEND:
                case PREPEND:
                case INSERT:
                    ((Activity) ctx).runOnUiThread(locked(
                    new Runnable(){
                        @Override
                        public void run() {
                            // The index is found when the runnable runs. For example, an APPEND to
                            // a list of 3 items gives index 3, and a PREPEND gives 0.
                            final int targetIndex = operation.calculateTargetIndex(items);
                            // contains uses equals, so an item equal to one already shown is
                            // skipped and not counted.
                            if (items.contains(operationItem)) {
                                logDebug(String.format("attempted to add item that is already in list: %s", operationItem.toString()));
                                return;
                            }
                            items.add(targetIndex, operationItem);
                            View prependView = createView(targetIndex, operationItem, null, li);
                            fillView(targetIndex, operationItem, prependView, li);
                            // The view is added at the same index as the item, which keeps the
                            // list and the children aligned.
                            rootView.addView(prependView, targetIndex);
                            if (operation.getOperationType() == DDOperation.OPERATION_TYPE.APPEND) summary.numAppends++;
                            if (operation.getOperationType() == DDOperation.OPERATION_TYPE.PREPEND) summary.numPrepends++;
                            if (operation.getOperationType() == DDOperation.OPERATION_TYPE.INSERT) summary.numInserts++;
                        }
                    }));
                    break;
                case REMOVE:
                    ((Activity) ctx).runOnUiThread(locked(
                    new Runnable(){
                        @Override
                        public void run() {
                            if (!items.contains(operationItem)) {
                                logDebug(String.format("attempted to remove item that is not in list: %s", operationItem.toString()));
                                return;
                            }
                            int sourceIndex = items.indexOf(operationItem);
                            items.remove(sourceIndex);
                            // The removed item and its view share sourceIndex, so removing both
                            // keeps the later indices aligned.
                            rootView.removeViewAt(sourceIndex);
                            summary.numRemoves++;
                        }
                    }));
                    break;
                case UPDATE:
                    ((Activity) ctx).runOnUiThread(locked(
                    new Runnable(){
                        @Override
                        public void run() {
                            if (!items.contains(operationItem)) {
                                logDebug(String.format("attempted to update item that is not in list: %s", operationItem.toString()));
                                return;
                            }
                            int sourceIndex = items.indexOf(operationItem);
                            items.set(sourceIndex, operationItem);
                            boolean forceUpdate = recreateView(operationItem);
                            View updateView;
                            if (forceUpdate) {
                                // The old child is passed to createView, and the result replaces
                                // it at the same index.
                                View oldView = rootView.getChildAt(sourceIndex);
                                updateView = createView(sourceIndex, operationItem, oldView, li);
                                rootView.removeView(oldView);
                                rootView.addView(updateView, sourceIndex);
                            } else {
                                updateView = rootView.getChildAt(sourceIndex);
                            }
                            fillView(sourceIndex, operationItem, updateView, li);
                            summary.numUpdates++;
                        }
                    }));
                    break;
                }
            } catch(Exception e) {
                // This only catches failures before posting. An exception inside a posted runnable
                // happens later on the UI thread and is not added to errors.
                errors.add(e);
            }
            // Logged when the operation is posted, which can be before it is applied.
            logDebug(String.format("applied operation type: %s for %s", operation.getOperationType().name(), operation.getItem().toString()));
        }

        // Notify client that the transaction is complete, after its posted operations have run
        ((Activity) ctx).runOnUiThread(locked(new Runnable() {
            @Override
            public void run() {
                summary.numItemsAfter = items.size();
                onTransactionComplete(summary, errors);
                logDebug("==== FINISHED APPLYING OPERATIONS ====");
            }
        }));
    }

    /** Runs the given change to items under the same lock as applyTransaction and getClonedItems. */
    private Runnable locked(final Runnable change) {
        return new Runnable() {
            @Override
            public void run() {
                synchronized (DDFakeListView.this) {
                    change.run();
                }
            }
        };
    }

    /**
     * Only applyTransaction adds to items, and it rejects non-DDCloneable objects, so the cast
     * holds for every stored item.
     */
    public synchronized ArrayList<T> getClonedItems() {
        ArrayList<T> cloneList = new ArrayList<T>();
        Iterator<T> iterator = items.iterator();
        while (iterator.hasNext()) {
            DDCloneable<T> cloneable = (DDCloneable) iterator.next();
            T clone = (T) cloneable.clone();
            cloneList.add((T) clone);
        }
        return cloneList;
    }

    /**
     * Walks the children by index and pairs each with items.get(i), relying on the list and the
     * children having the same length.
     */
    public void iterateViews(final DDViewIterator viewIterator) {
        ((Activity) ctx).runOnUiThread(locked(
        new Runnable(){
            @Override
            public void run() {
                for (int i=0; i < rootView.getChildCount(); i++) {
                    int position = i;
                    T item = (T)items.get(position);
                    View view = rootView.getChildAt(position);
                    viewIterator.getView(position, item, view, li);
                }
            }
        }));
    }

    /**
     * Changes views directly on the calling thread, so it must be called on the UI thread.
     */
    public synchronized void clear() {
        items.clear();
        rootView.removeAllViews();
        logDebug("cleared");
    }

    public void setDebugMode(boolean enabled) {
        debugMode = enabled;
        // Logs only when logging is being turned on.
        logDebug("logging enabled");
    }

    private void logDebug(String msg) {
        if (debugMode)
            Log.d(TAG, msg);
    }

    private void logError(String msg) {
        Log.e(TAG, msg);
    }
}
