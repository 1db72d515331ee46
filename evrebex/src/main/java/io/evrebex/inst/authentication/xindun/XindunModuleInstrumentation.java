package io.evrebex.inst.authentication.xindun;

import com.google.auto.service.AutoService;

import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Arrays;
import java.util.List;

/**
 * Module-level instrumentation for Xindun encryption library.
 *
 * <p>This intercepts calls to the core Xindun service and utility classes: - SmService (SM2/SM4
 * encryption operations) - XindunService (high-level encryption API) - XindunClientService (client-side
 * crypto operations) - SM2Util (cryptographic operations) - Generator (random generation) -
 * Signature operations
 */
@AutoService(ModuleInstrumentation.class)
public class XindunModuleInstrumentation extends ModuleInstrumentation {

  public XindunModuleInstrumentation() {
    // Registered through @AutoService, so the agent finds this module by ServiceLoader rather than
    // by a direct reference.
    super("xindun");
  }

  @Override
  public List<TypeInstrumentation> instrumentationTypes() {
    // The Crypto and Signature instrumentations both target SM2Util with different method names.
    // All seven types share XindunEncryptAdvice.
    return Arrays.asList(
        new SmServiceInstrumentation(),
        new XindunServiceInstrumentation(),
        new XindunClientServiceInstrumentation(),
        new XindunCryptoInstrumentation(),
        new XindunSignatureInstrumentation(),
        new XindunStateSecretInstrumentation(),
        new GeneratorInstrumentation());
  }
}
