package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.JniObject;

/**
 * This represents a single error or warning.
 * 
 * 
 * @sdk-internal
 */
@JniObject
public class AssessmentResult
{
    /** The category or type of problem encountered in the assessment. */
    public AssessmentIssueType type;
    /** The severity of the problem encountered in the assessment. */
    public AssessmentIssueSeverity severity;
    /**
     * String description of the problem.
     */
    public String description;

    /**
     * @sdk-internal
     * 
     *               Maps the assessment result code to a type and severity and
     *               stores the description.
     * 
     * @param assessmentResultCode
     *            provided by the TCP library.
     * @param description
     *            provided by the TCP library.
     */
    public AssessmentResult(int assessmentResultCode, String description)
    {
        // Codes come from the native assessment. Every code not listed falls to the default
        // branch, so type and severity are never left null.
        switch (assessmentResultCode)
        {
            case 2: // zcFeature_Repeated
                // 2: 'repeated_texture_warn' Feature points may
                // not contain enough information due to highly
                // repeated textures.
                severity = AssessmentIssueSeverity.Warning;
                type = AssessmentIssueType.RepeatedFeatures;
                break;

            case 4: // zcFeature_Number_too_many
                // 4: 'number_of_keypoints_warn' Too many feature points.
                severity = AssessmentIssueSeverity.Warning;
                type = AssessmentIssueType.TooManyFeatures;
                break;

            case 5: // zcFeature_Number_too_few
                // 5: 'number_of_keypoints_warn' Too few feature points.
                severity = AssessmentIssueSeverity.Warning;
                type = AssessmentIssueType.TooFewFeatures;
                break;

            case 6: // zcFeature_Image_too_flat
                // 6: 'flat_image_warn' Image is too flat. Tried to
                // directly check if the image is too flat (e.g.
                // nearly blank).
                severity = AssessmentIssueSeverity.Error;
                type = AssessmentIssueType.ImageContrast;
                break;

            // Three distinct codes collapse into ImageSize. The specific cause survives only in
            // the description.
            case 10: // zcFeature_Image_too_small
            case 11: // zcFeature_Image_too_big
            case 12: // zcFeature_Invalid_data
                severity = AssessmentIssueSeverity.Error;
                type = AssessmentIssueType.ImageSize;
                break;

            case 32: // zcFeature_Uneven_Feature_Down
            case 33: // zcFeature_Uneven_Feature_Up
            case 34: // zcFeature_Uneven_Feature_Left
            case 35: // zcFeature_Uneven_Feature_Right
                // 32: 'uneven_keypoints_down_warn' ...
                // 33: 'uneven_keypoints_up_warn' ...
                // 34: 'uneven_keypoints_left_warn' ...
                // 35: 'uneven_keypoints_right_warn' ...
                severity = AssessmentIssueSeverity.Warning;
                type = AssessmentIssueType.UnevenFeatureDistribution;
                break;

            // This shares TooFewFeatures with code 5 but as an Error, not a Warning. Callers that
            // need to tell the two apart must check severity.
            case 50: // zcFeature_Total
                // Errors to be displayed.
                severity = AssessmentIssueSeverity.Error;
                type = AssessmentIssueType.TooFewFeatures;
                break;

            default:
                // Any other code doesn't fit into one of the categories.
                type = AssessmentIssueType.Unknown;
                severity = AssessmentIssueSeverity.Error;
                break;
        }

        // Stored unchanged, so it may be null if the native side passes none.
        this.description = description;
    }
}
