package es.zaltaren.sdk.v1;

import java.util.Hashtable;

import org.apache.http.Header;

/**
 * Example interface that you can implement to handle the reception of the zaltaren API
 * building info
 */

public interface ZaltarenBuildingInfoCallback {
   /**
    * Raw Hashtable: key and value types are not declared, so callers cast.
    */
   void onSuccess(Hashtable info);

   /**
    * Deprecated error callback.
    */
   @Deprecated
   void onError(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
}
