/*
 * Supplies one ImageView per photo string to a grid. The count and items come straight from the
 * list, and each item id is its position. Each cell is filled by the given ImageLoader, with the
 * given display options, from the string after PoloUtils.parseImageURL.
 */
package com.priverix.pololink.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.priverix.pololink.utils.PoloUtils;

import java.util.List;

/**
 * Photo grid of one report: each cell loads its photo (a URL or a local path) through the given
 * ImageLoader.
 */
public class GridViewImageAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<String> images;
	private int resource;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public GridViewImageAdapter(Context context, List<String> images, int resource,
			ImageLoader imageLoader, DisplayImageOptions options) {
		this.inflater = LayoutInflater.from(context);
		this.images = images;
		this.resource = resource;
		this.imageLoader = imageLoader;
		this.options = options;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused when the grid offers one; otherwise the given layout is
		// inflated. Its root must be an ImageView for the cast to hold, and the loader then
		// rebinds the cell to this position's photo.
		ImageView imageView = (ImageView) (convertView != null ? convertView : inflater.inflate(resource, parent, false));
		imageLoader.displayImage(PoloUtils.parseImageURL(images.get(position)), imageView, options);
		return imageView;
	}
}
