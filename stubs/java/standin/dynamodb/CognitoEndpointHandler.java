// Stand-in piece for the Cognito identity service's address: a request handler of the AWS SDK that the tests and the start name.
package standin.dynamodb;

import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.handlers.RequestHandler2;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.util.AwsHostNameUtils;

import java.net.URI;

/**
 * Sends each Cognito identity request to the endpoint, scheme included, that the AWS regions file
 * (com.amazonaws.regions.RegionUtils.fileOverride) names for the request's region. Without it a
 * Cognito client made without a region keeps the SDK's built-in address, and one made with a
 * region takes only the host from the file and speaks HTTPS to it. Listed in the SDK's handler
 * file com/amazonaws/services/cognitoidentity/request.handler2s of the test resources.
 */
public class CognitoEndpointHandler extends RequestHandler2 {
    private static final String SERVICE = "cognito-identity";

    @Override
    public void beforeRequest(Request<?> request) {
        String host = String.valueOf(request.getEndpoint().getHost());
        Region region;
        try {
            region = host.endsWith(".amazonaws.com")
                    ? RegionUtils.getRegion(AwsHostNameUtils.parseRegionName(host, SERVICE))
                    : RegionUtils.getRegionByEndpoint(host);
        } catch (IllegalArgumentException e) {
            return;
        }
        if (region != null && region.isServiceSupported(SERVICE)) {
            request.setEndpoint(URI.create(region.getServiceEndpoint(SERVICE)));
        }
    }

    @Override
    public void afterResponse(Request<?> request, Response<?> response) {
    }

    @Override
    public void afterError(Request<?> request, Response<?> response, Exception e) {
    }
}
