// Stand-in for the outside HTTP library cn.ltbl.lthttp (not obtainable): a request's outcome, on the main thread.
package cn.ltbl.lthttp.callback;

import cn.ltbl.lthttp.HttpError;

public interface HttpCallback<T> {
    void onSuccess(T data);

    void onFailure(HttpError error);
}
