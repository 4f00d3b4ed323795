/*
 * Binds doctor rows. A row's view holder is built once when its view is inflated and kept in the
 * view's tag. Every bind then loads the avatar through the square image URL and fills the name,
 * the title and a place line. Items are read by position from the list held by PagedAdapter.
 */
package com.jallavan.cycares.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallavan.cycares.R;
import com.jallavan.cycares.helper.ImageUrlUtils;
import com.jallavan.cycares.model.Doctor;

import java.util.List;

public class DoctorAdapter extends PagedAdapter<Doctor> {

    public DoctorAdapter(Context context, List<Doctor> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DoctorViewHolder holder;
        if (convertView == null) {
            holder = new DoctorViewHolder();
            // With no parent given, the layout's root layout attributes are not applied when
            // inflating.
            convertView = inflater.inflate(R.layout.listitem_doctor, null);
            holder.avatar = (ImageView) convertView.findViewById(R.id.iv_listitem_doctor_avatar);
            holder.name = (TextView) convertView.findViewById(R.id.tv_listitem_doctor_name);
            holder.title = (TextView) convertView.findViewById(R.id.tv_listitem_doctor_title);
            holder.hospital = (TextView) convertView.findViewById(R.id.tv_listitem_doctor_hospital);
            convertView.setTag(holder);
        } else {
            holder = (DoctorViewHolder) convertView.getTag();
        }

        Doctor doctor = items.get(position);
        imageLoader.displayImage(ImageUrlUtils.squareImageUrl(doctor.getAvatar()), holder.avatar, displayListener);
        holder.name.setText(doctor.getName());
        holder.title.setText(doctor.getTitle());
        // The place line is the country name, a space, then the hospital name. With no hospital,
        // that part is empty: a country "X" alone gives "X ", and neither gives "".
        String hospital = doctor.getHospital() == null ? "" : doctor.getHospital().getName();
        if (doctor.getCountry() != null) {
            hospital = doctor.getCountry().getName() + " " + hospital;
        }
        holder.hospital.setText(hospital);
        return convertView;
    }

    private static final class DoctorViewHolder {
        ImageView avatar;
        TextView name;
        TextView title;
        TextView hospital;
    }
}
