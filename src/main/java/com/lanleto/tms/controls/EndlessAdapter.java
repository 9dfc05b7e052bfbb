/*
 * Adds one extra row after the superclass's rows while more data may exist, and uses that row to
 * trigger loading. When the list first asks for the extra row, a placeholder view from the
 * subclass is shown and an AppendTask runs cacheInBackground off the UI thread. On the UI thread,
 * appendCachedData and then rebindPendingView run, and the placeholder is cleared. keepOnAppending
 * takes cacheInBackground's return value, so once it returns false the extra row disappears and no
 * further loads start.
 */
package com.lanleto.tms.controls;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class EndlessAdapter extends AdapterWrapper {
	protected   View pendingView = null;
	protected   int pendingPosition = -1;
	protected   AtomicBoolean keepOnAppending=new AtomicBoolean(true);

    public EndlessAdapter(ListAdapter wrapped) {
    	super(wrapped);
    }
    
    @Override
    public int getCount() {
    	// With 10 items and appending on, this returns 11, and position 10 becomes the placeholder
    	// row.
    	if (keepOnAppending.get()){
    		return(super.getCount()+1);
    	} else {
    		return(super.getCount());
    	}
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		if (position == super.getCount() && keepOnAppending.get()) {
    		// While pendingView is non-null a task is already running, so repeated getView calls
    		// for the placeholder reuse the same view instead of starting another task.
    		if (pendingView == null) {
    			pendingView=getPendingView(parent);
    			pendingPosition = position;
  			  AppendTask task=new AppendTask();
    		  task.execute();
    		}
    		
    		return(pendingView);
    	}

   		return(super.getView(position, convertView, parent));
    }
    
    public int superGetCount(){
    	return super.getCount();
    }

    protected abstract View getPendingView(ViewGroup parent);

    protected abstract void rebindPendingView(int pendingPos, View pendingRow);
    
    /**
    * Called after cacheInBackground()
    * called on the UI thread
   */
    protected abstract void appendCachedData();
   
   /**
    * Runs on a background thread.
    * @return whether more data should be appended afterwards
    */
   protected abstract boolean cacheInBackground();


    public class AppendTask extends AsyncTask<Void, Void, Void> {
        private boolean more;

        @Override
        protected Void doInBackground(Void... params) {
    
        	more = cacheInBackground();
                
        	return(null);
          }
  
      @Override
      protected void onPostExecute(Void unused) {
    	  // The flag is set before appendCachedData, so any count read during that call already
    	  // leaves out the extra row when no more data remains.
    	  keepOnAppending.set(more);
    	// Apply cached data to the adapter
    	  appendCachedData();
         rebindPendingView(pendingPosition,pendingView);
         pendingView = null;
         pendingPosition = -1;
      }
   }
}
