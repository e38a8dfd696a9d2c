package com.hp.linkreadersdk.models.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.linkreadersdk.models.components.ImageValidationResult;

/**
 * Class holding the data to be extracted from a imageValidation request.
 */
public class ImageValidationResponse implements Parcelable {

    @SerializedName("imageValidationResult")
    @Expose
    private ImageValidationResult imageValidationResult;
    @SerializedName("encoded_result_html")
    @Expose
    private String encodedResultHtml;
    @SerializedName("result_base_url")
    @Expose
    private String resultBaseUrl;
    @SerializedName("result")
    @Expose
    private String result;
    @SerializedName("public_key")
    @Expose
    private String publicKey;
    @SerializedName("result_url")
    @Expose
    private String resultUrl;

    /**
     * Obtains the result status of the image validation
     *
     * @return Result status option
     */
    public ImageValidationResult getImageValidationResult() {
        return imageValidationResult;
    }

    /**
     * Sets the result status of the image validation
     *
     * @param imageValidationResult the result status of the image validation
     */
    public void setImageValidationResult(ImageValidationResult imageValidationResult) {
        this.imageValidationResult = imageValidationResult;
    }

    /**
     * Sets the result status of the image validation on the same obejct for chaining
     *
     * @param imageValidationResult the result status of the image validation
     * @return {@link ImageValidationResponse} with result status of the image validation
     */
    public ImageValidationResponse withImageValidationResult(ImageValidationResult imageValidationResult) {
        // Has the same effect as the setter, but returns this so calls can be chained on one
        // instance.
        this.imageValidationResult = imageValidationResult;
        return this;
    }

    /**
     * Describes the different types of objects that may be contained in the parcel
     *
     * @return through a bit mask
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so the bit mask is empty.
        return 0;
    }

    /**
     * Necessary method to take an object and write it into a parcel, in order
     * to be able to send the object through an Intent
     *
     * @param dest  {@link Parcel} where the object is going to be written
     * @param flags no specific flags as the flags parameter in this method
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // imageValidationResult and the five string fields go into the parcel. Any field added here
        // must be read back in the same order in createFromParcel.
        dest.writeValue(imageValidationResult);
        dest.writeString(encodedResultHtml);
        dest.writeString(resultBaseUrl);
        dest.writeString(result);
        dest.writeString(publicKey);
        dest.writeString(resultUrl);
    }

    /**
     * Creates a parcelable {@link Creator} to be able to recreate
     * this object when received through an {@link android.content.Intent}
     */
    public static final Creator<ImageValidationResponse> CREATOR = new Creator<ImageValidationResponse>() {

        /**
         * Recreates the previously parcelable {@link ImageValidationResponse} and returns it
         * @param in {@link Parcel} to be decompose into a {@link ImageValidationResponse}
         * @return decomposed {@link ImageValidationResponse} from parcel
         */
        @Override
        public ImageValidationResponse createFromParcel(Parcel in) {
            ImageValidationResponse instance = new ImageValidationResponse();
            // The class loader of ImageValidationResult lets readValue resolve that class when the
            // parcel is read in another context. The value must be of a type writeValue accepts.
            instance.imageValidationResult = ((ImageValidationResult) in.readValue((ImageValidationResult.class.getClassLoader())));
            instance.encodedResultHtml = in.readString();
            instance.resultBaseUrl = in.readString();
            instance.result = in.readString();
            instance.publicKey = in.readString();
            instance.resultUrl = in.readString();
            return instance;
        }

        @Override
        public ImageValidationResponse[] newArray(int size) {
            return new ImageValidationResponse[size];
        }

    };

    public String getEncodedResultHtml() {
        return encodedResultHtml;
    }

    public void setEncodedResultHtml(String encodedResultHtml) {
        this.encodedResultHtml = encodedResultHtml;
    }

    public String getResultBaseUrl() {
        return resultBaseUrl;
    }

    public void setResultBaseUrl(String resultBaseUrl) {
        this.resultBaseUrl = resultBaseUrl;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getResultUrl() {
        return resultUrl;
    }

    public void setResultUrl(String resultUrl) {
        this.resultUrl = resultUrl;
    }
}
