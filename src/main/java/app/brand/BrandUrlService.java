package app.brand;

import java.util.Map;

public interface BrandUrlService {
    /**
     * Fetches a map from brand key to URL at this fixed path on the service's base URL.
     */
    @j.t.d_2("/vendor-static-files/brand-url/brandUrls.json")
    j.b_2<Map<String, String>> getBrandUrls();
}
