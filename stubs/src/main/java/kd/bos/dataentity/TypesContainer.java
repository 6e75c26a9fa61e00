// Stand-in for the platform's kd.bos.dataentity.TypesContainer: loads a class by name, written from this project's calls.
package kd.bos.dataentity;

public class TypesContainer {

    private TypesContainer() {
    }

    public static Class<?> getOrRegister(String className) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = TypesContainer.class.getClassLoader();
        }
        try {
            return Class.forName(className, true, loader);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Class not found: " + className, e);
        }
    }
}
