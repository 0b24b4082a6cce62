package app.keys;

import checks.BaseCheck;

public interface KeyStoreMarker extends BaseCheck {
}
