/*
 * Serializable model of an interview entry, with its images, pricing, slots, booking state,
 * recordings and fundraiser texts, plus logic to cache a custom ringtone on the device.
 * getRingtonePath maps the interview id to an .mp3 file under the app's private files directory.
 * downloadCustomRingtone decides whether a download is needed, and the inner DownloadFile task
 * streams _ringMusic into that path in the background. The task reads the outer instance's fields
 * when it runs, so _id and _ringMusic should not change between the start and the end of a
 * download.
 */
package com.alleren.base.models.server;

import android.os.AsyncTask;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.alleren.base.AllerenApp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class Interview implements Serializable{

	private static final long serialVersionUID = -5682243191862917118L;

	private String _id;
	private String _acc;
	private String _interview;
	private String _twilioCallerId;
	private String _listImage;
	private String _photoImage;
	private String _detailImage;
	private String _description;
	private String _partner;
	private int _tickets;
	private float _duration;
	private float _price;
	private long _date;
	/**
	 * Holds Recording objects and may be null until set.
	 */
	private List<Recording> _recordings;
	private int _slots;
	private boolean _booked;
	private long _bookedAt; 
	private String _title;
	private int _referals;
	private boolean _status;	
	private String _ringMusic;
	private String _fundraiserPositiveButton;
	private String _fundraiserNegativeButton;
	private String _fundraiserTOS;
	private String _fundraiserAlert;
	private boolean _isFundraiser;
	private boolean _isWinner;
		
	public String getId() {
		return _id;
	}
	public void setId(String _id) {
		this._id = _id;
	}
	public String getAcc() {
		return _acc;
	}
	public void setAcc(String _acc) {
		this._acc = _acc;
	}
	
	public String getInterview() {
		return _interview;
	}
	public void setInterview(String _interview) {
		this._interview = _interview;
	}
	
	public String getListImage() {
		return _listImage;
	}
	public void setListImage(String _listImage) {
		this._listImage = _listImage;
	}
	

	public String getFundraiserPositiveButton() {
		// A null text falls back to "Yes", and the negative button below falls back to "No", so
		// dialogs always get a label. The TOS and alert texts have no fallback and may be null.
		return _fundraiserPositiveButton == null ? "Yes" : _fundraiserPositiveButton;
	}
	public void setFundraiserPositiveButton(String text) {
		_fundraiserPositiveButton = text;
	}
	
	public String getFundraiserNegativeButton() {
		return _fundraiserNegativeButton == null ? "No" : _fundraiserNegativeButton;
	}
	public void setFundraiserNegativeButton(String text) {
		_fundraiserNegativeButton = text;
	}
	
	public String getFundraiserAlert() {
		return _fundraiserAlert;
	}
	public void setFundraiserAlert(String _fundraiserAlert) {
		this._fundraiserAlert = _fundraiserAlert;
	}
	
	public String getFundraiserTOS() {
		return _fundraiserTOS;
	}
	
	public boolean isWinner() {
		return _isWinner;
	}
	public void setIsWinner(boolean b){
		_isWinner = b;
	}
	
	public void setFundraiserTOS(String _fundraiserTOS) {
		this._fundraiserTOS = _fundraiserTOS;
	}

	public boolean isFundraiser() {
		return _isFundraiser;
	}
	public void setIsFundraiser(boolean b) {
		_isFundraiser = b;
	}
	
	
	public boolean isBooked() {
		return _booked;
	}
	public void setBooked(boolean _booked) {
		this._booked = _booked;
	}
	public long getBookedAt() {
		return _bookedAt;
	}
	public void setBookedAt(long _bookedAt) {
		this._bookedAt = _bookedAt;
	}
	public String getDescription() {
		return _description;
	}
	public void setDescription(String _description) {
		this._description = _description;
	}
	public String getDetailImage() {
		return _detailImage;
	}
	public void setDetailImage(String _detailImage) {
		this._detailImage = _detailImage;
	}
	public float getDuration() {
		return _duration;
	}
	public void setDuration(float _duration) {
		this._duration = _duration;
	}
	public long getDate() {
		return _date;
	}
	public void setDate(long date) {
		this._date = date;
	}
	public String getPartner() {
		return _partner;
	}
	public void setPartner(String _partner) {
		this._partner = _partner;
	}
	public String getPhotoImage() {
		return _photoImage;
	}
	public void setPhotoImage(String _photoImage) {
		this._photoImage = _photoImage;
	}
	public float getPrice() {
		return _price;
	}
	public void setPrice(float _price) {
		this._price = _price;
	}
	public List<Recording> getRecordings() {
		return _recordings;
	}
	public void setRecordings(List<Recording> _recordings) {
		this._recordings = _recordings;
	}
	public int getReferals() {
		return _referals;
	}
	public void setReferals(int _referals) {
		this._referals = _referals;
	}
	public boolean getStatus() {
		return _status;
	}
	public void setStatus(boolean _status) {
		this._status = _status;
	}		
	
	public int getTickets() {
		return _tickets;
	}
	public void setTickets(int _tickets) {
		this._tickets = _tickets;
	}
	public int getSlots() {
		return _slots;
	}
	public void setSlots(int _slots) {
		this._slots = _slots;
	}
	public String getTitle() {
		return _title;
	}
	public void setTitle(String _title) {
		this._title = _title;
	}
	
	public String getTwilioCallerId() {
		return _twilioCallerId;
	}
	public void setTwilioCallerId(String callerid) {
		this._twilioCallerId = callerid;
	}
	
	public String getRingMusic() {
		return _ringMusic;
	}
	public void setRingMusic(String _ringMusic) {
		this._ringMusic = _ringMusic;
	}
	
	public String getRingtonePath() {
		// The ringtones directory is created here on demand, before the path is returned. Example:
		// id "abc" gives <filesDir>/ringtones/abc.mp3.
		File ringtoneDir = new File(AllerenApp.getContext().getFilesDir().getAbsolutePath() + "/ringtones");
		if(!ringtoneDir.exists()) {
			ringtoneDir.mkdirs();
		}
		
		return ringtoneDir.getAbsolutePath() + "/" + _id + ".mp3";
	}
	
	/**
	 * With overwrite false an existing file is kept; with true the file is downloaded again, and
	 * the FileOutputStream replaces the old contents.
	 */
	public void downloadCustomRingtone(boolean overwrite) {
		// Without a ringtone URL nothing happens, and the directory is not created either.
		if(_ringMusic != null) {
			File file = new File(getRingtonePath());
			if(file.exists() && overwrite == false) {
				Log.d(Interview.class.getName(), "Ringtone Already exists");
			} else {
				DownloadFile downloadFile = new DownloadFile();
				// The task is handed to AllerenApp.startTask rather than run here; the download
				// itself happens in doInBackground.
				AllerenApp.startTask(downloadFile);
			}
		}
	}
	
	/**
	 * Non-static, so it can read _ringMusic and getRingtonePath of the outer Interview. The
	 * execute arguments are not read, and the result is always null.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... aurl) {
            int count;
            InputStream input = null;
            OutputStream output = null;
            try {
            	URL url = new URL(_ringMusic);
                URLConnection conexion = url.openConnection();
                conexion.connect();
                // Used only to scale the progress reports.
                int lenghtOfFile = conexion.getContentLength();

                input = new BufferedInputStream(url.openStream());
                output = new FileOutputStream(getRingtonePath());

                byte data[] = new byte[1024];
                long total = 0;
                Log.d(Interview.class.getName(), "downloading ringtone.............");
                // Copies in 1024-byte chunks until read returns -1 at the end of the stream,
                // writing only count bytes so a short final read adds no stale bytes from the
                // buffer.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Casting total to float first avoids integer division; e.g. 512000 of 1024000
                    // bytes gives 0.5 * 100 = 50 percent.
                    publishProgress((int) ((float) total / lenghtOfFile * 100));
                    output.write(data, 0, count);
                }
                // These closes run only on success; on failure the catch closes the streams
                // itself.
                output.flush();
                output.close();
                input.close();
            } catch(Exception e) {
            	// Failures are logged and swallowed, and the task returns null either way, so the
            	// caller is never told whether the download worked. The streams are closed, and a
            	// partly written file is removed, so the next call downloads it again.
            	Crittercism.logHandledException(e);
            	Log.d(Interview.class.getName(), "Error downloading Ringtone");
            	try {
            		if (input != null) input.close();
            		if (output != null) output.close();
            	} catch (Exception ignored) {
            	}
            	if (output != null) {
            		new File(getRingtonePath()).delete();
            	}
            }
			return null;

        }
	}
	
	/**
	 * Static nested type, so it can be serialized inside the list without holding a reference to
	 * an outer Interview.
	 */
	public static class Recording implements Serializable {
		private static final long serialVersionUID = -5240313298285398457L;
		
		private String _url;
		
		public Recording() {
			// The no-argument constructor starts with an empty URL rather than null, so getUrl
			// returns null only if setUrl or the other constructor stores null.
			_url = "";
		}
		
		public Recording(String url) {
			_url = url;
		}
		
		public String getUrl() {
			return _url;
		}
		
		public void setUrl(String url) {
			_url = url;
		}
	}
}
