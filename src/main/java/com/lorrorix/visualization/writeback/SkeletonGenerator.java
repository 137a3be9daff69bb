/*
 * Packs generated Java sources into an in-memory ZIP, one group of files per ClassFileData. Each
 * class gets a base package from the config when set, otherwise from its own package without a
 * trailing ".service", otherwise from the fallback. Under that package go a service interface
 * built here with JavaPoet, plus the Impl class and the DAO class from the JavaPoet generators.
 * Each file is stored under src/main/java by its package path.
 */
package com.lorrorix.visualization.writeback;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.TypeSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.lang.model.element.Modifier;

/**
 * Builds the in-memory ZIP of generated sources: per class the service interface
 * {@code <base>.service.<X>}, its {@code <base>.service.impl.<X>Impl} and the DAO {@code <base>.dao.<XDao>}.
 */
public class SkeletonGenerator {

    /** Used when neither the config nor the class names a package. */
    private static final String FALLBACK_PACKAGE = "com.lorrorix.generated";

    /**
     * Parameter type of every method the service interface declares.
     */
    private static final ClassName PROCESS_CONTENT = ClassName.get("com.lorrorix.process.domain", "ProcessContent");

    public byte[] generate(List<ClassFileData> classFiles, ProjectGenConfig config) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Try-with-resources closes the ZIP stream before toByteArray below, so the returned bytes
        // hold the finished archive.
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            for (ClassFileData cd : classFiles) {
                String base = resolveBasePackage(cd, config);
                String implClassName = ClassFileGenerator.sanitizeJavaIdentifier(cd.getClassName());
                // The interface name is the Impl name minus "Impl"; a class name not ending in
                // Impl gets no interface file.
                if (implClassName.endsWith("Impl")) {
                    String serviceName = implClassName.substring(0, implClassName.length() - "Impl".length());
                    put(zos, base + ".service", serviceName, generateServiceInterface(cd, base, serviceName));
                }
                put(zos, base + ".service.impl", implClassName, JavaPoetServiceImplGenerator.generate(cd, base));
                put(zos, base + ".dao", ClassFileGenerator.sanitizeJavaIdentifier(cd.getDaoClassName()),
                        JavaPoetDaoGenerator.generate(cd, base));
            }
        } catch (IOException e) {
            // Two classes that resolve to the same entry path fail the whole run here, because
            // ZipOutputStream rejects a duplicate entry with a ZipException.
            throw new RuntimeException("生成 ZIP 失败: " + e.getMessage(), e);
        }
        return bos.toByteArray();
    }

    private String resolveBasePackage(ClassFileData cd, ProjectGenConfig config) {
        // A blank basePackage counts as unset. Otherwise "com.a.service" → "com.a", "com.a" stays
        // as it is, and null or "" → FALLBACK_PACKAGE.
        if (config != null && config.getBasePackage() != null && !config.getBasePackage().isBlank()) {
            return config.getBasePackage();
        }
        String pkg = cd.getPackageName() == null ? "" : cd.getPackageName();
        if (pkg.endsWith(".service")) {
            pkg = pkg.substring(0, pkg.length() - ".service".length());
        }
        return pkg.isEmpty() ? FALLBACK_PACKAGE : pkg;
    }

    private String generateServiceInterface(ClassFileData cd, String base, String serviceName) {
        TypeSpec.Builder builder = TypeSpec.interfaceBuilder(serviceName).addModifiers(Modifier.PUBLIC);
        for (ClassFileData.MethodData md : cd.getMethods()) {
            // One abstract method per MethodData, in list order, named with the sanitized method
            // name, taking ProcessContent content and declaring throws Exception.
            builder.addMethod(MethodSpec.methodBuilder(ClassFileGenerator.sanitizeJavaIdentifier(md.getMethodName()))
                    .addModifiers(Modifier.PUBLIC, Modifier.ABSTRACT)
                    .addParameter(PROCESS_CONTENT, "content")
                    .addException(Exception.class)
                    .build());
        }
        return JavaFile.builder(base + ".service", builder.build()).indent("    ").build().toString();
    }

    private void put(ZipOutputStream zos, String packageName, String className, String source) throws IOException {
        // Entry path from package and class: "com.a.dao" + "OrderDao" →
        // "src/main/java/com/a/dao/OrderDao.java"; the content is written as UTF-8.
        zos.putNextEntry(new ZipEntry("src/main/java/" + packageName.replace('.', '/') + "/" + className + ".java"));
        zos.write(source.getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
    }
}
