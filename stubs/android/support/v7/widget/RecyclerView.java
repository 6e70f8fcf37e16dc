/*
 * Stand-in for the Android support library: the members this project's code calls.
 * Written for this project; the work is handed on to the Android framework.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A small list: one ListView child fed by the adapter through a BaseAdapter bridge.
 */
public class RecyclerView extends FrameLayout {
	public static final int NO_POSITION = -1;

	final ListView listView;
	private Adapter adapter;
	/**
	 * Scroll position asked for before the next layout; like RecyclerView's, it outlives data
	 * changes until the list lays out.
	 */
	int pendingScrollPosition = NO_POSITION;

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		listView = new ListView(context) {
			@Override
			protected void layoutChildren() {
				super.layoutChildren();
				final int position = pendingScrollPosition;
				pendingScrollPosition = NO_POSITION;
				if (position != NO_POSITION && position < getCount()) {
					setSelection(position);
					super.layoutChildren();
				}
			}
		};
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * No effect on this list.
	 */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		layoutManager.recyclerView = this;
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		listView.setAdapter(adapter == null ? null : adapter.bridge);
	}

	public Adapter getAdapter() {
		return adapter;
	}

	/**
	 * Supplies the rows; each row view keeps its holder as its tag.
	 */
	public abstract static class Adapter<VH extends ViewHolder> {
		final BaseAdapter bridge = new BaseAdapter() {
			@Override
			public int getCount() {
				return getItemCount();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			@SuppressWarnings("unchecked")
			public View getView(int position, View convertView, ViewGroup parent) {
				VH holder = convertView == null ? null : (VH) convertView.getTag();
				if (holder == null) {
					holder = onCreateViewHolder(parent, 0);
					holder.itemView.setTag(holder);
				}
				holder.boundPosition = position;
				onBindViewHolder(holder, position);
				return holder.itemView;
			}
		};

		public final void notifyDataSetChanged() {
			bridge.notifyDataSetChanged();
		}

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();
	}

	/**
	 * One row view and the position it was last bound to.
	 */
	public abstract static class ViewHolder {
		public final View itemView;
		int boundPosition = NO_POSITION;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		public final int getAdapterPosition() {
			return boundPosition;
		}
	}

	/**
	 * Positions the list of the view it is attached to.
	 */
	public abstract static class LayoutManager {
		RecyclerView recyclerView;
	}
}
