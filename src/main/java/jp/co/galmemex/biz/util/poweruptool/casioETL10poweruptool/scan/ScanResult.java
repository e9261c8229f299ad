/*
 * Pairs a local barcode type number with the raw scanned bytes, built from a scanner type id, and
 * renders them as JSON for event payloads.
 */
package jp.co.galmemex.biz.util.poweruptool.casioETL10poweruptool.scan;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanResult {

  public final int barcodeType;
  public final byte[] rawData;


  public static ScanResult fromCasioAIM(final int aimId, final byte[] rawData) {
    final int barcodeType = convertAimToBarcodeType(aimId);
    // Ids outside the table yield null, so callers must handle a missing result; for example id 0
    // maps to -1 here.
    if (barcodeType == -1) {
      // No barcode type available as AIM id
      return null;
    }
    return new ScanResult(barcodeType, rawData);
  }

  private ScanResult(final int barcodeType, final byte[] rawData) {
    this.barcodeType = barcodeType;
    this.rawData = rawData;
  }

  public JSONObject toJSON() {
    try {
      final JSONObject obj = new JSONObject();
      obj.put("type", String.valueOf(barcodeType));
      // data decodes the bytes with the platform default charset and may alter them, while rawdata
      // keeps them exact as Base64; Base64.DEFAULT wraps long output and ends it with a newline.
      obj.put("data", new String(rawData));
      obj.put("rawdata", Base64.encodeToString(rawData, Base64.DEFAULT));
      return obj;
    } catch (JSONException e) {
      return new JSONObject();
    }
  }

  private static int convertAimToBarcodeType(final int aimId) {
    switch (aimId) {
      case 100: return 1;
      case 68: return 2;
      case 69: return 3;
      case 99: return 4;
      case 122: return 5;
      case 101: return 9;
      case 106: return 11;
      case 105: return 12;
      case 98: return 13;
      case 97: return 14;
      case 103: return 16;
      case 115: return 17;
      case 121:
      case 123:
      // The three ids 121, 123 and 125 share type 18; every other id in the table has its own
      // type.
      case 125: return 18;
      case 72: return 22;
      case 73: return 23;
      case 120: return 24;
      case 114: return 25;
      case 119: return 26;
      case 82: return 27;
      default: return -1;
    }
  }

}
