package aj.jair.music.lastfm;

import aj.jair.music.R;
import aj.jair.music.lastfm.callbacks.InfoListener;
import aj.jair.music.lastfm.models.AlbumInfo;
import aj.jair.music.lastfm.models.AlbumQuery;
import aj.jair.music.lastfm.models.LastFMTrack;
import aj.jair.music.lastfm.models.LastfmAlbum;
import aj.jair.music.lastfm.models.TrackInfo;
import aj.jair.music.lastfm.models.TrackQuery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;

/**
 * Asks the Last.fm web API for album and track info. Calls run in the background; the listener
 * hears back on the main thread, with onFailed when the request fails or Last.fm knows no such
 * album or track. The API key is the string resource lastfm_api_key, which ships empty.
 */
public class LastFmClient {

    private static final String BASE_URL = "http://ws.audioscrobbler.com/2.0/";

    private static LastFmClient sInstance;

    private final OkHttpClient mClient = new OkHttpClient();
    private final Gson mGson = new Gson();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mApiKey;

    private LastFmClient(Context context) {
        mApiKey = context.getString(R.string.lastfm_api_key);
    }

    public static synchronized LastFmClient getInstance(Context context) {
        if (sInstance == null)
            sInstance = new LastFmClient(context.getApplicationContext());
        return sInstance;
    }

    public void getAlbumInfo(AlbumQuery query, final InfoListener<LastfmAlbum> listener) {
        mClient.newCall(request("album.getinfo", query)).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                post(listener, null);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                post(listener, mGson.fromJson(response.body().string(), AlbumInfo.class).mAlbum);
            }
        });
    }

    public void getTrackInfo(TrackQuery query, final InfoListener<LastFMTrack> listener) {
        mClient.newCall(request("track.getInfo", query)).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                post(listener, null);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                post(listener, mGson.fromJson(response.body().string(), TrackInfo.class).mTrack);
            }
        });
    }

    /**
     * The query's serialized names (artist, album, track) become the URL parameters. For example,
     * new AlbumQuery("Parachutes", "Coldplay") gives
     * ?method=album.getinfo&api_key=KEY&format=json&album=Parachutes&artist=Coldplay.
     */
    private Request request(String method, Object query) {
        HttpUrl.Builder url = HttpUrl.parse(BASE_URL).newBuilder()
                .addQueryParameter("method", method)
                .addQueryParameter("api_key", mApiKey)
                .addQueryParameter("format", "json");
        for (Map.Entry<String, JsonElement> param : mGson.toJsonTree(query).getAsJsonObject().entrySet())
            url.addQueryParameter(param.getKey(), param.getValue().getAsString());
        return new Request.Builder().url(url.build()).build();
    }

    // An error answer from Last.fm has no album or track object, so the result is null there too
    private <T> void post(final InfoListener<T> listener, final T result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (result != null)
                    listener.onSuccess(result);
                else
                    listener.onFailed();
            }
        });
    }
}
