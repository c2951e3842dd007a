package com.talbetia.enterprise.server.mason.jackson;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;

/**
 * Holds the marker interfaces to  {@link JsonView} annotations available.
 *
 */
public final class Views {

    /**
     * Generated view interfaces, keyed by the exact set of view classes they combine. Keys are
     * compared by set equality, so the order in which callers list the views does not matter.
     */
    private static final Map<Set<Class<? extends Default>>, Class<?>> COMBINED_VIEWS;

    /**
     * Gives each generated interface its own name suffix in hex, e.g. the tenth interface is named
     * "DynamicView_a".
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    static {
        // Lets the shared javassist pool find class files through the class loader of Views.
        // Without it, looking up the view classes by name below can fail when they are not on the
        // system class path.
        ClassPool.getDefault().insertClassPath(new ClassClassPath(Views.class));
        COMBINED_VIEWS = new ConcurrentHashMap<>();
    }

    /**
     * Creates or retrieves a class that is the interface of all provided views. This interface can be used with
     * {@link JsonView} to include output only contained in that {@link JsonView}.
     *
     * @param viewClasses the set of views that should be included.
     * @return a class representing the set of provided views.
     * @throws NotFoundException if the class could not be created is in an unexpected state.
     * @throws CannotCompileException if the class could not be created due to compilation errors.
     */
    public static Class<?> getCombinedView(final Set<Class<? extends Default>> viewClasses)
                    throws NotFoundException, CannotCompileException {
        var combinedView = COMBINED_VIEWS.get(viewClasses);
        if (combinedView == null) {
            /*
             * We generate an interface to use as a view, where we add all relevant interfaces to.
             */
            var combinedViews = ClassPool.getDefault()
                            .makeInterface("com.talbetia.enterprise.server.rest.api.DynamicView_"
                                            + Integer.toHexString(COUNTER.incrementAndGet()));
            // The generated interface extends every requested view. Jackson includes a property
            // when the active view is assignable to the property's view, so this one interface
            // activates all of them at once. An empty set yields an interface with no
            // superinterfaces.
            for (final Class<? extends Default> c : viewClasses) {
                combinedViews.addInterface(ClassPool.getDefault().get(c.getName()));
            }

            /*
             * Now we will register it with the class loader of this class.
             */
            combinedView = combinedViews.toClass(Views.class.getClassLoader(), null);
            // Stores a copy of the set, so later changes to the caller's set cannot alter the key.
            COMBINED_VIEWS.put(new HashSet<>(viewClasses), combinedView);
            // Removes the compiled CtClass from the pool to free its memory. The loaded Class
            // stays usable.
            combinedViews.detach();
        }

        return combinedView;
    }

    /**
     * Used to mark output only visible to admins.
     */
    public interface Admin extends Default {
    }

    /**
     * Marker used to mark complete views. All attributes should be returned when using this view.
     */
    public interface Complete extends Default {
    }

    /**
     * Marker for properties that only clients older than version 4.12 read.
     */
    public interface Pre412View extends Default {
    }

    /**
     * Marker used to mark default views. All output marked valid for default are valid this one.
     */
    public interface Default {
    }

}
