/*
 * Binds a cursor of conversation events to chat-style rows, choosing the incoming or outgoing
 * layout per row and filling it by event type. Each row's views are looked up once into a
 * ViewHolder and reset on every bind, because rows are recycled. Voicemail playback is shared
 * across all rows: one MediaPlayer and the URL it plays decide which row shows a pause icon, and
 * every start, stop or completion redraws the list so the icons follow. The owning screen must
 * call OnActivityPause so playback stops when it pauses.
 */
package com.alleren.base.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.alleren.base.R;
import com.alleren.base.models.server.History;
import com.alleren.base.providers.DataProvider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The history of one conversation: calls, voicemails and texts, incoming rows on the left and
 * outgoing rows on the right. Texts show their picture attachment and their send state; a
 * voicemail row plays its recording.
 */
public class ConversationsContactAdapter extends CursorAdapter {
    private static final String TAG = ConversationsContactAdapter.class.getName();

    private final Context _context;
    private final LayoutInflater _layoutInflater;
    private final AudioManager _audioManager;
    /**
     * Texts' picture attachments are loaded through this shared loader with the options below.
     */
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private final DisplayImageOptions options;

    /**
     * At most one voicemail plays at a time; both fields are null while nothing plays.
     */
    private MediaPlayer _mediaPlayer;
    private String _playingUrl;

    public ConversationsContactAdapter(Context context, Cursor c, AudioManager audioManager) {
        // Registers a content observer, so changes to the conversation's data reach the adapter.
        super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
        _context = context;
        _layoutInflater = LayoutInflater.from(context);
        _audioManager = audioManager;
        options = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .resetViewBeforeLoading()
                .build();
    }

    @Override
    public int getViewTypeCount() {
        // Two types, one per layout, so a recycled row is only reused for the same direction and
        // its holder matches its layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Cursor c = (Cursor) getItem(position);
        // Outgoing rows are type 1 and every other direction type 0, matching the layout choice in
        // newView.
        return c.getInt(c.getColumnIndex(DataProvider.EVENT_DIRECTION)) == History.Direction.Outgoing.ordinal() ? 1 : 0;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        History e = DataProvider.parseEvent(cursor);
        View v = _layoutInflater.inflate(e.getDirection() == History.Direction.Outgoing
                ? R.layout.list_view_conversation_outgoing : R.layout.list_view_conversation_incoming, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.ivIndicator = (ImageView) v.findViewById(R.id.conversation_ivIndicator);
        holder.tvText = (TextView) v.findViewById(R.id.conversation_tvText);
        holder.ivAttachment = (ImageView) v.findViewById(R.id.conversation_ivAttachment);
        holder.btnPlay = (ImageButton) v.findViewById(R.id.conversation_btnPlay);
        holder.tvStatus = (TextView) v.findViewById(R.id.conversation_tvStatus);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final History e = DataProvider.parseEvent(cursor);
        ViewHolder holder = (ViewHolder) view.getTag();
        boolean incoming = e.getDirection() == History.Direction.Incoming;

        // Rows are recycled, so the attachment and play button start hidden and the status starts
        // as the timestamp; each case below turns on only what it needs.
        holder.ivAttachment.setVisibility(View.GONE);
        holder.btnPlay.setVisibility(View.GONE);
        holder.tvStatus.setText(e.getTimestampAsString());

        switch (e.getType()) {
            case Call:
                // Outgoing calls get their own icon; incoming ones are split into forwarded and
                // plain.
                holder.ivIndicator.setImageResource(!incoming ? R.drawable.ic_action_black_action_phone_outgoing
                        : e.isForwarded() ? R.drawable.ic_action_black_action_phone_forward
                        : R.drawable.ic_action_black_action_phone_incoming);
                holder.tvText.setText(_context.getString(
                        incoming ? (e.isForwarded() ? R.string.conversation_callForwarded : R.string.conversation_callIncoming)
                                : R.string.conversation_callOutgoing,
                        formatSeconds(e.getDuration())));
                break;
            case VoiceMail:
                holder.ivIndicator.setImageResource(R.drawable.ic_action_black_action_voicemail);
                holder.tvText.setText(_context.getString(R.string.conversation_voicemail, formatSeconds(e.getLength())));
                // The play button appears only when the voicemail has a recording URL.
                holder.btnPlay.setVisibility(e.getUrl() != null ? View.VISIBLE : View.GONE);
                holder.btnPlay.setImageResource(isPlaying(e.getUrl())
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
                holder.btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isPlaying(e.getUrl())) {
                            stopPlayback();
                        } else {
                            startPlayback(e.getUrl());
                        }
                        // Redraws every row, so a row that was playing before goes back to its
                        // play icon.
                        notifyDataSetChanged();
                    }
                });
                break;
            case Sms:
                holder.ivIndicator.setImageResource(incoming ? R.drawable.ic_action_black_action_sms_incoming
                        : R.drawable.ic_action_black_action_sms_outgoing);
                holder.tvText.setText(e.getText());
                // The picture shows only for a non-empty URL.
                if (e.getUrl() != null && e.getUrl().length() > 0) {
                    holder.ivAttachment.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(e.getUrl(), holder.ivAttachment, options);
                    holder.ivAttachment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(e.getUrl()), "image/*");
                            try {
                                // A device with no app to view images throws here; the exception
                                // is logged instead of crashing the list.
                                _context.startActivity(intent);
                            } catch (Exception ex) {
                                Crittercism.logHandledException(ex);
                            }
                        }
                    });
                }
                // A text still sending or failed shows that state in place of its timestamp.
                if ("client_sending".equals(e.getTwilioStatus())) {
                    holder.tvStatus.setText(R.string.conversation_sending);
                } else if ("client_failed".equals(e.getTwilioStatus())) {
                    holder.tvStatus.setText(R.string.conversation_failed);
                }
                break;
        }
    }

    private static String formatSeconds(int seconds) {
        // Whole minutes, then the remainder padded to two digits: 65 gives "1:05" and 0 gives
        // "0:00".
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    private boolean isPlaying(String url) {
        // A null URL never counts as playing.
        return _mediaPlayer != null && url != null && url.equals(_playingUrl);
    }

    private void startPlayback(String url) {
        // Any earlier voicemail is stopped and released first, so only one player exists.
        stopPlayback();
        try {
            _mediaPlayer = new MediaPlayer();
            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            _mediaPlayer.setDataSource(_context, Uri.parse(url));
            _mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // When the recording ends, the player is released and the list redrawn, so the
                    // row's icon goes back to play.
                    stopPlayback();
                    notifyDataSetChanged();
                }
            });
            _mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback begins only once the asynchronous prepare has finished, so the UI
                    // thread is not blocked while the recording loads.
                    mp.start();
                }
            });
            // Set before preparing, so the row shows pause while the recording is still loading.
            _playingUrl = url;
            // The screen keeps the earpiece route for calls; a voicemail is played on the speaker.
            _audioManager.setSpeakerphoneOn(true);
            _mediaPlayer.prepareAsync();
        } catch (Exception ex) {
            Log.e(TAG, "Could not play voicemail: " + ex.getMessage());
            Crittercism.logHandledException(ex);
            // A failed setup releases whatever was created and clears the playing URL, so no row
            // is left showing pause.
            stopPlayback();
        }
    }

    private void stopPlayback() {
        if (_mediaPlayer != null) {
            try {
                // stop throws IllegalStateException in states where playback never began; it is
                // caught so that release still runs.
                _mediaPlayer.stop();
            } catch (IllegalStateException ex) {
                Log.d(TAG, "Voicemail was not playing yet.");
            }
            _mediaPlayer.release();
            _mediaPlayer = null;
            // Turning the speaker off undoes the route set in startPlayback.
            _audioManager.setSpeakerphoneOn(false);
        }
        // Cleared even when no player exists, so isPlaying is false afterwards.
        _playingUrl = null;
    }

    /**
     * Called from the screen's onPause: a playing voicemail stops.
     */
    public void OnActivityPause() {
        stopPlayback();
        // Redraws the list so the stopped row's button shows play again.
        notifyDataSetChanged();
    }

    /**
     * Holds the views of one inflated row, looked up once in newView and reused by each bindView
     * of that row.
     */
    static class ViewHolder {
        ImageView ivIndicator;
        TextView tvText;
        ImageView ivAttachment;
        ImageButton btnPlay;
        TextView tvStatus;
    }
}
