// Stand-in for Amazon GameCircle's UpdateProgressResponse.
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.RequestResponse;

public class UpdateProgressResponse extends RequestResponse {
    UpdateProgressResponse(ErrorCode error) {
        super(error);
    }
}
