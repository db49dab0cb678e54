package com.ralronia.aegis.core.caption;

import android.util.Base64;

import com.ralronia.aegis.core.config.LicenseValidator;
import com.ralronia.aegis.core.config.MetadataException;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.player.VdoInitParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encodings the Cast player uses between the SDK's playback credentials, the platform's metadata
 * and the URLs it hands to the Cast receiver.
 */
public final class MetaCodec {

  private MetaCodec() {
  }

  /**
   * The media reference for the metadata URL path: the video id carried in playbackInfo, escaped
   * for a URL.
   *
   * @throws IllegalArgumentException for a null, empty or non-base64 playbackInfo
   * @throws JSONException            when playbackInfo holds no videoId
   */
  public static String encodePlaybackInfo(String playbackInfo)
          throws UnsupportedEncodingException, JSONException {
    // This is form encoding: a space becomes '+' and '/' becomes %2F, so the id stays one path
    // segment.
    return URLEncoder.encode(VdoUtils.decodeVideoId(playbackInfo), "UTF-8");
  }

  /** The streaming MediaInfo of the media that the metadata describes. */
  public static MediaInfo decodeMediaInfo(String meta, VdoInitParams params)
          throws UnsupportedEncodingException, JSONException, MetadataException {
    LicenseValidator validator = new LicenseValidator(meta);
    // The MediaInfo id is the raw video id, not the escaped one from encodePlaybackInfo.
    return new MediaInfo(MediaInfo.TYPE_STREAMING, VdoUtils.decodeVideoId(params.playbackInfo),
            validator.getTitle(), validator.getDescription(), validator.getDurationMillis());
  }

  /**
   * The credentials a licence request needs, as a {@code token} query: base64 of JSON holding the
   * JWT and videoId, or the OTP and playbackInfo (as in VdoUtils.buildLicenseRequest).
   */
  public static String encodeParams(VdoInitParams params)
          throws UnsupportedEncodingException, JSONException {
    JSONObject json = new JSONObject();
    // The token kind picks the fields: a JWT request carries the video id, an OTP request the
    // whole playbackInfo.
    if (VdoUtils.isJwt(params.token)) {
      json.put("jwt", params.token);
      json.put("videoId", VdoUtils.decodeVideoId(params.playbackInfo));
    } else {
      json.put("otp", params.token);
      json.put("playbackInfo", params.playbackInfo);
    }
    // NO_WRAP keeps the base64 on one line; URL-encoding follows because base64 may hold '+', '/'
    // and '='.
    String token = Base64.encodeToString(json.toString().getBytes("UTF-8"), Base64.NO_WRAP);
    return "token=" + URLEncoder.encode(token, "UTF-8");
  }

  /** Appends a query to a URL that may already have one. */
  public static String appendQuery(String url, String query) {
    // For example, "a/b" with "x=1" gives "a/b?x=1", and "a/b?y=2" gives "a/b?y=2&x=1". A '?'
    // anywhere in url counts as an existing query.
    return url + (url.contains("?") ? "&" : "?") + query;
  }
}
