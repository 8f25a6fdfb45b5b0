/*
 * Builds a hearing-test upload request. It holds account and device identifiers, start and end
 * stamps, six values per ear as integer strings, and a hearing age. One constructor derives
 * everything from a HearingResult and formats the times in UTC. The other takes preformatted
 * stamps and raw arrays and always sends a hearing age of "0".
 */
package app.model;

import app.model2.HearingResult;
import com.dorrotia.controlapp.api.ApiRequest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public final class HearingTestRequest extends ApiRequest {

  private final String HearingAge;
  private final String email;
  private final String end_test;
  private final String left_freq_1;
  private final String left_freq_2;
  private final String left_freq_3;
  private final String left_freq_4;
  private final String left_freq_5;
  private final String left_freq_6;
  private final String macAddress;
  private final String right_freq_1;
  private final String right_freq_2;
  private final String right_freq_3;
  private final String right_freq_4;
  private final String right_freq_5;
  private final String right_freq_6;
  private final String start_test;
  private final String userDeviceName;

  public HearingTestRequest(String email, String userDeviceName, String macAddress, HearingResult result) {
    this.email = email;
    this.userDeviceName = userDeviceName;
    this.macAddress = macAddress;
    // The pattern yields 14 digits with no separators. Setting UTC keeps the stamp independent of
    // the device's time zone.
    DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    start_test = dateFormat.format(result.getStartTime());
    end_test = dateFormat.format(result.getEndTime());

    // The array needs at least six entries or indexing throws. Each float is cast to int,
    // truncating toward zero, so 25.9 becomes "25" and -5.7 becomes "-5".
    float[] leftValues = result.getLeft();
    left_freq_1 = String.valueOf((int) leftValues[0]);
    left_freq_2 = String.valueOf((int) leftValues[1]);
    left_freq_3 = String.valueOf((int) leftValues[2]);
    left_freq_4 = String.valueOf((int) leftValues[3]);
    left_freq_5 = String.valueOf((int) leftValues[4]);
    left_freq_6 = String.valueOf((int) leftValues[5]);

    float[] rightValues = result.getRight();
    right_freq_1 = String.valueOf((int) rightValues[0]);
    right_freq_2 = String.valueOf((int) rightValues[1]);
    right_freq_3 = String.valueOf((int) rightValues[2]);
    right_freq_4 = String.valueOf((int) rightValues[3]);
    right_freq_5 = String.valueOf((int) rightValues[4]);
    right_freq_6 = String.valueOf((int) rightValues[5]);

    // The same truncation toward zero applies to the hearing age.
    HearingAge = String.valueOf((int) result.getHearingAge());
  }

  /**
   * Stamps are passed through unchanged, so the caller must supply them in the same form the other
   * constructor produces. Both arrays need at least six entries.
   */
  public HearingTestRequest(String email, String userDeviceName, String macAddress, String startTest, String endTest, float[] leftValues, float[] rightValues) {
    this.email = email;
    this.userDeviceName = userDeviceName;
    this.macAddress = macAddress;
    start_test = startTest;
    end_test = endTest;

    left_freq_1 = String.valueOf((int) leftValues[0]);
    left_freq_2 = String.valueOf((int) leftValues[1]);
    left_freq_3 = String.valueOf((int) leftValues[2]);
    left_freq_4 = String.valueOf((int) leftValues[3]);
    left_freq_5 = String.valueOf((int) leftValues[4]);
    left_freq_6 = String.valueOf((int) leftValues[5]);

    right_freq_1 = String.valueOf((int) rightValues[0]);
    right_freq_2 = String.valueOf((int) rightValues[1]);
    right_freq_3 = String.valueOf((int) rightValues[2]);
    right_freq_4 = String.valueOf((int) rightValues[3]);
    right_freq_5 = String.valueOf((int) rightValues[4]);
    right_freq_6 = String.valueOf((int) rightValues[5]);

    // This path has no hearing age, so a fixed "0" is sent.
    HearingAge = "0";
  }
}
