/*
 * A table row pairing a device id with its latest response, both held as JavaFX string properties.
 */
package com.quatatec.remotepollclient.hardwaretest;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ResponseData {
   /**
    * Both values are wrapped in new properties; deviceId has no setter, so only the response can
    * change after construction.
    */
   public ResponseData(final String deviceId, final String response) {
      this.deviceId = new SimpleStringProperty(deviceId);
      this.response = new SimpleStringProperty(response);
   }

   private final StringProperty deviceId;
   private final StringProperty response;

   public String getDeviceId() {
      return deviceId.get();
   }

   public String getResponse() {
      return response.get();
   }

   public void setResponse(final String newResponse) {
      response.set(newResponse);
   }
   
   /**
    * Exposing the property lets a table column bind to it and redraw when setResponse is called.
    */
   public StringProperty responseProperty() {
      return response;
   }
}
