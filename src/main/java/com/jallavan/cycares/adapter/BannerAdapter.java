/*
 * Feeds a looping pager of banner pictures. Each page shows the banner found by folding the page
 * position over the list, loaded through the shared image loader. Page views are recycled, so each
 * view carries its current banner as a tag, and one click listener reads that tag to open the
 * right screen.
 */
package com.jallavan.cycares.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jallavan.cycares.DoctorDetailActivity;
import com.jallavan.cycares.HospitalDetailActivity;
import com.jallavan.cycares.NewsDetailActivity;
import com.jallavan.cycares.PostsDetailActivity;
import com.jallavan.cycares.ProductDetailActivity;
import com.jallavan.cycares.WebBrowserActivity;
import com.jallavan.cycares.model.Banner;
import com.jallavan.cycares.viewpager.RecyclingPagerAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Looping banner pages over the caller's list (100 positions when there are banners, folded by
 * the banner count). A tap opens the banner's target by its target type: 1 web address, 2 news,
 * 3 post, 4 product, 5 doctor, 6 hospital; 0 opens nothing.
 */
public class BannerAdapter extends RecyclingPagerAdapter implements View.OnClickListener {

    private final Context context;
    private final List<Banner> banners;

    public BannerAdapter(Context context, List<Banner> banners) {
        this.context = context;
        this.banners = banners;
    }

    @Override
    public int getCount() {
        // An empty list gives 0 pages, which also keeps getView from taking a modulo by zero.
        return banners.isEmpty() ? 0 : 100;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The listener is set only when the view is created; a reused view keeps it and only
            // its tag changes.
            imageView.setOnClickListener(this);
        }
        // With 3 banners, position 7 shows banner 7 % 3 = 1, the second one.
        Banner banner = banners.get(position % banners.size());
        // The tag must be set on every bind, reused or new, because onClick reads the banner from
        // it.
        imageView.setTag(banner);
        ImageLoader.getInstance().displayImage(banner.getPicMobile(), imageView);
        return imageView;
    }

    @Override
    public void onClick(View v) {
        Banner banner = (Banner) v.getTag();
        String target = banner.getTarget();
        switch (banner.getTargetType()) {
            case 1:
                WebBrowserActivity.start(context, target);
                break;
            case 2:
                // Types 2 to 6 need target to be a whole number in text; anything else makes
                // parseInt throw.
                NewsDetailActivity.startById(context, Integer.parseInt(target));
                break;
            case 3:
                PostsDetailActivity.startById(context, Integer.parseInt(target));
                break;
            case 4:
                ProductDetailActivity.start(context, Integer.parseInt(target));
                break;
            case 5:
                DoctorDetailActivity.startWithId(context, Integer.parseInt(target));
                break;
            case 6:
                HospitalDetailActivity.start(context, Integer.parseInt(target));
                break;
            // 0 and any unknown type open nothing.
            default:
                break;
        }
    }
}
