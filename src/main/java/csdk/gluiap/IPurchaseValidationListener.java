/*
 * Receives an IPurchaseValidation call's outcome as an error and a GVSResponse.
 */
package csdk.gluiap;

import csdk.gluiap.gvs.response.GVSResponse;

public interface IPurchaseValidationListener {
    void onResponse(Throwable error, GVSResponse response);
}
