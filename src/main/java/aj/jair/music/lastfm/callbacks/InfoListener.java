/*
 * Callback that receives either a result of type T or a failure notice.
 */
package aj.jair.music.lastfm.callbacks;

public interface InfoListener<T> {

    void onSuccess(T result);

    void onFailed();
}
