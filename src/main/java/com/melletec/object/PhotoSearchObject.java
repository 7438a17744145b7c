/*
 * Wraps a list of detected category strings behind a getter and setter; the list is kept by
 * reference and is null until set.
 */
package com.melletec.object;

import java.util.List;

public class PhotoSearchObject {

private List<String> detectedCategories;

/**
 * @return 
 * The detectedCategories
 */
public List<String> getDetectedCategories() {
return detectedCategories;
}

/**
* @param detectedCategories
* The detectedCategories
*/
public void setDetectedCategories(List<String> detectedCategories) {
this.detectedCategories = detectedCategories;
}

}
