/*
 * Receives an UpdateUser request's outcome: the server's integer code, or an error text.
 */
package com.peldenex.wifox.wifox.updateUser;

public interface UpdateUserCallback {
    void onUpdateUserResponse(int response);
    void onUpdateUserError(String errorMessage);
}
