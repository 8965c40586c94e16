package com.alleren.base.models.server;

import com.alleren.base.helpers.TimeAgo;

import java.io.Serializable;

/**
 * Serializable model of one call, voicemail or text event of a number. The ordinals of Type and
 * Direction are stored in the events table, so their order must stay as it is.
 */
public class History implements Serializable {
    private static final long serialVersionUID = -4345562064494013377L;

    public enum Type {
        Call,
        VoiceMail,
        Sms
    }

    public enum Direction {
        Incoming,
        Outgoing
    }

    private String _id, _acc;
    private Type _type;
    private Direction _direction;
    private String _number;
    private String _otherNumber;
    private String _text;
    private int _length;
    private String _url;
    private int _duration;
    private boolean _unread;
    private boolean _forwarded;
    private boolean _status;
    private String _twilioStatus;
    private long _timestamp;

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public String getAccId() {
        return _acc;
    }

    public void setAcc(String acc) {
        _acc = acc;
    }

    public Type getType() {
        return _type;
    }

    public void setType(Type type) {
        _type = type;
    }

    public Direction getDirection() {
        return _direction;
    }

    public void setDirection(Direction direction) {
        _direction = direction;
    }

    public String getNumber() {
        return _number;
    }

    public void setNumber(String number) {
        _number = number;
    }

    public String getOtherNumber() {
        return _otherNumber;
    }

    public void setOtherNumber(String otherNumber) {
        _otherNumber = otherNumber;
    }

    public String getText() {
        return _text;
    }

    public void setText(String text) {
        _text = text;
    }

    public int getLength() {
        return _length;
    }

    public void setLength(int length) {
        _length = length;
    }

    /**
     * The S3 address of an attachment, or null.
     */
    public String getUrl() {
        return _url;
    }

    public void setUrl(String url) {
        _url = url;
    }

    public int getDuration() {
        return _duration;
    }

    public void setDuration(int duration) {
        _duration = duration;
    }

    public boolean isUnread() {
        return _unread;
    }

    public void setUnread(boolean unread) {
        _unread = unread;
    }

    /**
     * The opposite of setUnread: read true means unread false.
     */
    public void setIsRead(boolean read) {
        _unread = !read;
    }

    public boolean isForwarded() {
        return _forwarded;
    }

    public void setForwarded(boolean forwarded) {
        _forwarded = forwarded;
    }

    public boolean getStatus() {
        return _status;
    }

    public void setStatus(boolean status) {
        _status = status;
    }

    /**
     * The server's delivery state, or "client_sending" / "client_failed" while a text is queued here.
     */
    public String getTwilioStatus() {
        return _twilioStatus;
    }

    public void setTwilioStatus(String twilioStatus) {
        _twilioStatus = twilioStatus;
    }

    /**
     * Milliseconds since the epoch.
     */
    public long getTimestamp() {
        return _timestamp;
    }

    public void setTimestamp(long timestamp) {
        _timestamp = timestamp;
    }

    /**
     * The time since the event in words, e.g. "5 minutes ago".
     */
    public String getTimestampAsString() {
        return new TimeAgo().timeAgo(_timestamp);
    }
}
