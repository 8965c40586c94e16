/*
 * Turns an elapsed time into a phrase made of a minute, hour or day count plus an optional prefix
 * and suffix. The constructor loads the suffixes and unit patterns from string resources, and the
 * chainable setters can replace any of them afterwards. timeAgo and timeUntil, for a Date or epoch
 * milliseconds, subtract the moment from the current clock and pass the difference to time. time
 * picks the from-now or ago wording by sign, chooses a pattern by size and hands the pieces to
 * join.
 */
package com.alleren.base.helpers;

import android.content.res.Resources;

import com.alleren.base.AllerenApp;
import com.alleren.base.R;

import java.util.Date;

public class TimeAgo {

  private final Resources resources;
  private String prefixAgo = null;
  private String prefixFromNow = null;
  private String suffixAgo = null;
  private String suffixFromNow = null;
  private String moments = null;
  private String seconds = null;
  private String minute = null;
  private String minutes = null;
  private String hour = null;
  private String hours = null;
  private String day = null;
  private String days = null;
  private String month = null;
  private String months = null;
  private String year = null;
  private String years = null;

  /**
   * Reads strings through the application context, so AllerenApp must already be initialised. Both
   * prefixes stay null unless set.
   */
  public TimeAgo() {
    // Field initialisers leave every string null, so the suffixes and unit patterns a phrase needs
    // are all filled here.
    this.resources = AllerenApp.getContext().getResources();
    
    this.suffixAgo = resources.getString(R.string.TimeAgo_AGO);
    this.suffixFromNow = resources.getString(R.string.TimeAgo_SUFFIX_FROM_NOW);
    this.moments=resources.getString(R.string.TimeAgo_MOMENTS);
    this.seconds=resources.getString(R.string.TimeAgo_SECONDS);
    this.minute=resources.getString(R.string.TimeAgo_MINUTE);
    this.minutes=resources.getString(R.string.TimeAgo_MINUTES);
    this.hour=resources.getString(R.string.TimeAgo_HOUR);
    this.hours=resources.getString(R.string.TimeAgo_HOURS);
    this.day=resources.getString(R.string.TimeAgo_DAY);
    this.days=resources.getString(R.string.TimeAgo_DAYS);
    this.month=resources.getString(R.string.TimeAgo_MONTH);
    this.months=resources.getString(R.string.TimeAgo_MONTHS);
    this.year=resources.getString(R.string.TimeAgo_YEAR);
    this.years=resources.getString(R.string.TimeAgo_YEARS);
  }
  
  public String timeUntil(Date when) {
    return timeUntil(when.getTime());
  }

  public String timeAgo(Date when) {
    return timeAgo(when.getTime());
  }

  /**
   * now minus when is negative for a future moment, which time reports with the from-now wording;
   * a past moment still reads as ago.
   */
  public String timeUntil(long when) {
    return time(System.currentTimeMillis() - when, true);
  }

  /**
   * With futureToo false, a future moment also gets the ago wording, measured by its absolute
   * distance.
   */
  public String timeAgo(long when) {
    return time(System.currentTimeMillis() - when, false);
  }

  public String time(long milliseconds, boolean futureToo) {
    String prefix, suffix, timeString;
    // Zero counts as future here, so timeUntil of the current instant takes the from-now wording.
    if (milliseconds <= 0 && futureToo) {
      prefix = prefixFromNow;
      suffix = suffixFromNow;
    } else {
      prefix = prefixAgo;
      suffix = suffixAgo;
    }
    
    // The division is on longs before widening, so seconds are whole: 119999 ms gives 119 s. Each
    // later unit divides the one before and keeps fractions.
    double seconds = Math.abs(milliseconds) / 1000;
    double minutes = seconds / 60;
    double hours = minutes / 60;
    double days = hours / 24;
    double years = days / 365;
    
    // Thresholds apply in order: under 2 minutes is moments, under 60 minutes a rounded minute
    // count, under 24 hours an hour count, and anything longer a day count. For example, 36 hours
    // gives days 1.5, which rounds to 2 and takes the plural pattern.
    if (minutes < 2) {
      timeString = String.format(moments);
    } else if (minutes < 60) {
      // The count here is at least 2, so only the plural minutes pattern is needed; 59.6 minutes
      // rounds to 60.
      timeString = String.format(this.minutes, Math.round(minutes));
    } else if (hours < 24) {
      // The singular pattern is picked by the rounded count, so 100 minutes reads "2 hours".
      timeString = String.format(Math.round(hours) < 2 ? hour : this.hours, Math.round(hours));
    } else {
      // Days are never converted to months or years, so two years reads as about 730 days.
      timeString = String.format(Math.round(days) < 2 ? day : this.days, Math.round(days));
    }

    return join(prefix, timeString, suffix);
  }

  /**
   * A space is added only next to a prefix or suffix that is non-null and non-empty, so with no
   * prefix the text starts with the time itself.
   */
  public String join(String prefix, String time, String suffix) {
    StringBuilder joined = new StringBuilder();
    if (prefix != null && prefix.length() > 0) {
      joined.append(prefix).append(' ');
    }
    joined.append(time);
    if (suffix != null && suffix.length() > 0) {
      joined.append(' ').append(suffix);
    }
    return joined.toString();
  }

  public String getPrefixAgo() {
    return this.prefixAgo;
  }

  /**
   * Setters return this so calls can be chained after the constructor.
   */
  public TimeAgo setPrefixAgo(String prefixAgo) {
    this.prefixAgo = prefixAgo;
    return this;
  }

  public String getPrefixFromNow() {
    return this.prefixFromNow;
  }

  public TimeAgo setPrefixFromNow(String prefixFromNow) {
    this.prefixFromNow = prefixFromNow;
    return this;
  }

  public String getSuffixAgo() {
    return this.suffixAgo;
  }

  public TimeAgo setSuffixAgo(String suffixAgo) {
    this.suffixAgo = suffixAgo;
    return this;
  }

  public String getSuffixFromNow() {
    return this.suffixFromNow;
  }

  public TimeAgo setSuffixFromNow(String suffixFromNow) {
    this.suffixFromNow = suffixFromNow;
    return this;
  }

  public String getSeconds() {
    return this.seconds;
  }

  public TimeAgo setSeconds(String seconds) {
    this.seconds = seconds;
    return this;
  }

  public String getMinute() {
    return this.minute;
  }

  public TimeAgo setMinute(String minute) {
    this.minute = minute;
    return this;
  }

  public String getMinutes() {
    return this.minutes;
  }

  public TimeAgo setMinutes(String minutes) {
    this.minutes = minutes;
    return this;
  }

  public String getHour() {
    return this.hour;
  }

  public TimeAgo setHour(String hour) {
    this.hour = hour;
    return this;
  }

  public String getHours() {
    return this.hours;
  }

  public TimeAgo setHours(String hours) {
    this.hours = hours;
    return this;
  }

  public String getDay() {
    return this.day;
  }

  public TimeAgo setDay(String day) {
    this.day = day;
    return this;
  }

  public String getDays() {
    return this.days;
  }

  public TimeAgo setDays(String days) {
    this.days = days;
    return this;
  }

  public String getMonth() {
    return this.month;
  }

  public TimeAgo setMonth(String month) {
    this.month = month;
    return this;
  }

  public String getMonths() {
    return this.months;
  }

  public TimeAgo setMonths(String months) {
    this.months = months;
    return this;
  }

  public String getYear() {
    return this.year;
  }

  public TimeAgo setYear(String year) {
    this.year = year;
    return this;
  }

  public String getYears() {
    return this.years;
  }

  public TimeAgo setYears(String years) {
    this.years = years;
    return this;
  }

}
