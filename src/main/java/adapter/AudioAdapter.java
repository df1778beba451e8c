package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.evderex.rokianafsia.roqya_amrad_nafsiya.R;
import com.evderex.rokianafsia.roqya_amrad_nafsiya.ui.audio.PlaybackViewModel;

import model.Audio;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the playlist one title a row, the playing one in its own colour; rows move while dragged,
 * and the order reaches the activity's PlaybackViewModel when the drag ends.
 */
public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.ViewHolder> {
    private final Context context;
    private final FragmentActivity activity;
    private List<Audio> items = new ArrayList<>();

    /**
     * context is used only to inflate rows; activity scopes the PlaybackViewModel shared with the
     * rest of the screen.
     */
    public AudioAdapter(Context context, FragmentActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    public void setItems(List<Audio> audios) {
        // A copy, so rows dragged here leave the player's list as it is until the drag ends.
        items = new ArrayList<>(audios);
        notifyDataSetChanged();
    }

    /**
     * Remove-then-insert shifts the rows in between. For example, moving 0 to 2 in [a, b, c] gives
     * [b, c, a]. Both positions must be valid in the current list.
     */
    public void onRowMoved(int fromPosition, int toPosition) {
        items.add(toPosition, items.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Called when a drag ends. It hands this adapter's own list, in its new order, to the
     * activity-scoped view model.
     */
    public void onRowClear() {
        new ViewModelProvider(activity).get(PlaybackViewModel.class).setPlaylist(items);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The item_audio layout's root must be a TextView, or this cast fails.
        return new ViewHolder((TextView) LayoutInflater.from(context).inflate(R.layout.item_audio, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Audio audio = items.get(position);
        holder.title.setText(audio.getTitle());
        // The selected state marks the playing row; its own colour rests on this state.
        holder.title.setSelected(audio.isPlaying());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(TextView title) {
            super(title);
            this.title = title;
        }
    }
}
