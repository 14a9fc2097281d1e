// Stand-in for the 3-D Secure device SDK that the card library's three-d-secure module loads at run
// time (no registry here serves it): only the members that module calls.
package com.cardinalcommerce.cardinalmobilesdk.models;

import com.cardinalcommerce.cardinalmobilesdk.enums.CardinalEnvironment;
import com.cardinalcommerce.cardinalmobilesdk.enums.CardinalUiType;

public class CardinalConfigurationParameters {
    private CardinalEnvironment environment = CardinalEnvironment.PRODUCTION;
    private int requestTimeout = 8000;
    private boolean enableDFSync;
    private CardinalUiType uiType = CardinalUiType.BOTH;

    public void setEnvironment(CardinalEnvironment environment) { this.environment = environment; }
    public void setRequestTimeout(int requestTimeout) { this.requestTimeout = requestTimeout; }
    public void setEnableDFSync(boolean enableDFSync) { this.enableDFSync = enableDFSync; }
    public void setUiType(CardinalUiType uiType) { this.uiType = uiType; }

    public CardinalEnvironment getEnvironment() { return environment; }
    public int getRequestTimeout() { return requestTimeout; }
}
