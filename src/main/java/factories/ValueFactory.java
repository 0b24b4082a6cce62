package factories;

import com.zallador.talsec.security.SecurityUtils;

import kotlin.jvm.functions.Function0;

/** The initializer of the lazily made session value: a new random UUID. */
public final class ValueFactory implements Function0<String> {
    public final int id;

    public ValueFactory(int id) {
        this.id = id;
    }

    @Override
    public String invoke() {
        return SecurityUtils.generateUuid();
    }
}
