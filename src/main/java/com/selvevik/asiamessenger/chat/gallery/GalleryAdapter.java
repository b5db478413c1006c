/*
 * Binds a list of local image paths to grid or list cells, each showing one image loaded
 * asynchronously through the shared Universal Image Loader singleton. The constructor configures
 * that singleton, and getView recycles cells through a ViewHolder kept in each cell's tag. Each
 * cell's image gets an ItemClickListener that reports the cell's current position to the caller's
 * OnItemClickListener. If the last path is the literal "0000", that cell shows the platform add
 * icon instead of a loaded image.
 */
package com.selvevik.asiamessenger.chat.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selvevik.asiamessenger.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;

public class GalleryAdapter extends ArrayAdapter
{
    ViewHolder viewHolder;
    int layoutResource;
	public View view;
	public int index = 0;
	Context context;
	private OnItemClickListener onItemClickListener;
	
	/**
	 * Returns the path string, so callers of getItem receive a String.
	 */
	@Override
	public Object getItem(int position)
	{
		return getPath(position);
	}
	
	
    private ArrayList<String> paths;
    /**
     * The superclass gets a fixed item layout, but getView inflates layoutResource. The image
     * loader is configured again on each construction.
     */
    public GalleryAdapter(Context context, int layoutResource,ArrayList<String> list, OnItemClickListener listener)
    {
        super(context, R.layout.gallery_image_list_item, list);

        this.context = context;  
        this.paths = list;   
        this.layoutResource = layoutResource;
        this.onItemClickListener=listener;
        initImageLoader(context);
    }
    
    private class ViewHolder
    {
		public ImageView imageView;
    }
    
	public static void initImageLoader(Context context)
	{
		// LIFO processing loads the most recently requested images first, which suits fast
		// scrolling. Disk cache files are named by MD5 of the URI, and only one size per URI is
		// kept in memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(5).denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO).build();
		ImageLoader.getInstance().init(config);
	}
	
	@Override
	public int getCount()
	{
		return paths.size();
	}

	public String getPath(int position)
	{
		return paths.get(position);
	}
    
	private com.nostra13.universalimageloader.core.listener.ImageLoadingListener displayOptions;

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		RelativeLayout viewLayout;
		if (convertView == null)
		{
			viewLayout = (RelativeLayout) View.inflate(context, layoutResource, null);
			viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) viewLayout.findViewById(R.id.imgNewsSource);
			// The listener captures this position. The recycle branch below replaces it so a
			// reused cell reports its new index.
			viewHolder.imageView.setOnClickListener(new ItemClickListener(onItemClickListener, position));
			viewLayout.setTag(viewHolder);
		}
		else
		{
			viewLayout = (RelativeLayout) convertView;
			view = viewLayout;
			viewHolder = (ViewHolder) viewLayout.getTag();
			// a recycled view must report its new position
			viewHolder.imageView.setOnClickListener(new ItemClickListener(onItemClickListener, position));
		}

		String path = getPath(position);
		ImageLoader imageLoader = ImageLoader.getInstance();
		// The avatar drawable is shown while loading, for an empty URI and on failure. RGB_565
		// uses 2 bytes per pixel instead of the 4 bytes of ARGB_8888.
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_contact).showImageForEmptyUri(R.drawable.avatar_contact).showImageOnFail(R.drawable.avatar_contact).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		// a trailing "0000" entry is shown as the add button
		if ("0000".equals(path) && position == paths.size() - 1)
		{
			viewHolder.imageView.setImageResource(android.R.drawable.ic_menu_add);
		}
		else
		{
			imageLoader.displayImage("file:///" + path, viewHolder.imageView, options, displayOptions);
		}

		return viewLayout;
	}
}
