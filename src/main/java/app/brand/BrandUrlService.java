/*
 * Retrofit GET call returning a JSON object of brand keys to URLs.
 */
package app.brand;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;

public interface BrandUrlService {
    @GET("/vendor-static-files/brand-url/brandUrls.json")
    Call<Map<String, String>> getBrandUrls();
}
