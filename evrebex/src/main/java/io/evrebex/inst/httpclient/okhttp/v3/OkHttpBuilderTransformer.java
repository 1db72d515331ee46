package io.evrebex.inst.httpclient.okhttp.v3;

import com.google.auto.service.AutoService;

import io.evrebex.inst.extension.ExtensionTransformer;

import java.security.ProtectionDomain;

import okhttp3.OkHttpClient;

import shaded.net.bytebuddy.jar.asm.ClassReader;
import shaded.net.bytebuddy.jar.asm.ClassVisitor;
import shaded.net.bytebuddy.jar.asm.ClassWriter;
import shaded.net.bytebuddy.jar.asm.MethodVisitor;
import shaded.net.bytebuddy.jar.asm.Opcodes;
import shaded.net.bytebuddy.jar.asm.Type;

/**
 * Rewrites OkHttpClient$Builder bytecode so the no-argument builder constructor adds
 * OkHttpInterceptor before it returns.
 */
@AutoService(ExtensionTransformer.class)
public class OkHttpBuilderTransformer extends ExtensionTransformer {
    private static final String TARGET_CLASS = "okhttp3/OkHttpClient$Builder";
    private static final String INIT_METHOD = "<init>";
    /**
     * Owner of the injected static call, so this class must be loadable from the class loader that
     * defines the OkHttp builder.
     */
    static final String SUPPORT_CLASS = Type.getInternalName(OkHttpBuilderTransformer.class);

    public OkHttpBuilderTransformer() {
        super("okhttp3");
    }

    @Override
    public byte[] transform(ClassLoader loader, String className,
                            Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) {
        if (!TARGET_CLASS.equals(className)) {
            // Null tells the JVM to keep the class bytes unchanged.
            return null;
        }

        ClassReader reader = new ClassReader(classfileBuffer);
        // Frames are recomputed because the inserted calls change the stack, and passing the
        // reader lets untouched methods be copied as they are.
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_FRAMES);

        ClassVisitor visitor = new BuilderClassVisitor(writer);
        reader.accept(visitor, ClassReader.EXPAND_FRAMES);

        return writer.toByteArray();
    }

    @Override
    public boolean validate() {
        // Looked up as a resource: loading the class here would define it before this transformer
        // is added, and it would never be rewritten.
        return OkHttpBuilderTransformer.class.getClassLoader().getResource(TARGET_CLASS + ".class") != null;
    }

    private static class BuilderClassVisitor extends ClassVisitor {
        public BuilderClassVisitor(ClassVisitor cv) {
            super(Opcodes.ASM9, cv);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
            // Only Builder(): Builder(OkHttpClient), used by newBuilder(), copies the interceptors
            // already added.
            if (INIT_METHOD.equals(name) && "()V".equals(desc)) {
                return new ConstructorVisitor(mv);
            }
            return mv;
        }
    }

    private static class ConstructorVisitor extends MethodVisitor {
        public ConstructorVisitor(MethodVisitor mv) {
            super(Opcodes.ASM9, mv);
        }

        @Override
        public void visitInsn(int opcode) {
            // Inserted before every RETURN, so each normal exit of the constructor adds the
            // interceptor; a constructor that throws adds nothing.
            if (opcode == Opcodes.RETURN) {

                // Pushes the builder under construction as the argument.
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(
                        Opcodes.INVOKESTATIC,
                        SUPPORT_CLASS,
                        "addOkHttpInterceptor",
                        "(Lokhttp3/OkHttpClient$Builder;)V",
                        false
                );
            }
            super.visitInsn(opcode);
        }
    }

    /**
     * Failures are printed and swallowed so that building an OkHttp client never fails because of
     * this hook.
     */
    public static void addOkHttpInterceptor(OkHttpClient.Builder builder) {
        try {
            // Added through the list, typed Object: addInterceptor(Interceptor) would make the
            // verifier load okhttp3.Interceptor with this class, and the agent could not start in
            // an application without OkHttp.
            builder.interceptors().add(OkHttpInterceptor.INSTANCE);
        } catch (Throwable t) {
            System.err.println("Failed to add interceptor: " + t.getMessage());
        }
    }
}
