/*
 * Callback pair that an API call uses to report a Response on success or on failure.
 */
package com.samsung.samsungupick.interfaces;

import com.samsung.samsungupick.models.Response;

public interface APIListener {

	public abstract void onSuccess(Response response);

	public abstract void onFail(Response response);

}
