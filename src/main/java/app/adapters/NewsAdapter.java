/*
 * Lists news items with a title, an image and a fade-in, and opens ViewNewsActivity for a tapped
 * item with its body, publish date, title and id as extras. The adapter shows the list it was
 * given, without copying it.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.models.NewsModel;

import com.squareup.picasso.Picasso;
import com.dorteza.animex.android.activities.ViewNewsActivity;
import com.dorteza.animex.android.gp2.R;

import java.util.ArrayList;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {
    private ArrayList<NewsModel> items;
    private Context context;
    /**
     * One alpha fade from 0 to 1 over 1000 ms with deceleration, shared by all rows.
     */
    private Animation fadeIn;

    public NewsAdapter(Context context, ArrayList<NewsModel> list) {
        this.items = list;
        this.context = context;
        fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(1000);
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports its own view type, so a recycled holder is only reused for the
        // same position.
        return position;
    }

    @Override
    public void onBindViewHolder(NewsViewHolder holder, int position) {
        // Reads the item at the holder's adapter position rather than the position argument.
        NewsModel news = items.get(holder.getAdapterPosition());
        // A null title or image URL leaves whatever that view showed before.
        if (news.getTitle() != null)
            holder.title.setText(news.getTitle());

        if (news.getImageUrl() != null)
            Picasso.get().load(news.getImageUrl())
                    .into(holder.image);
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ViewNewsActivity.class);
                // The receiving screen gets the values under these exact keys, so both sides must
                // use the same strings.
                intent.putExtra("HTML_CONTENT_BODY", news.getBody());
                intent.putExtra("PUBLISH_DATE", news.getPublishDate());
                intent.putExtra("TITLE", news.getTitle());
                intent.putExtra("ID", news.getId());
                context.startActivity(intent);
            }
        });
        holder.rootView.setAnimation(fadeIn);
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_iteml_anime_news, parent, false);
        return new NewsViewHolder(itemView);
    }

    /**
     * Inner holder that caches the row root, title and image views once per holder.
     */
    public class NewsViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView title;
        ImageView image;

        public NewsViewHolder(View view) {
            super(view);
            rootView = view;
            title = view.findViewById(R.id.row_anime_news_title);
            image = view.findViewById(R.id.row_anime_news_image);
        }
    }
}
