package oracle.ide.file;

import oracle.javatools.util.NullArgumentException;

/**
 * {@code LibraryPaths} represents a named library composed of a source
 * path and class path separated and stored as separate {@code Path} objects.
 * <p>
 * {@code LibraryPaths} instances are immutable, and therefore thread-safe.
 */
public final class LibraryPaths  {

    /**
     * Returns a new instance with the specified name, source path, and class
     * path.
     * @param name the library name, which may be {@code null}
     * @param srcPath a source path, which should <tt>non-null</tt>
     * @param classPath a class path, which should be <tt>non-null</tt>
     * @return a new instance with the specified name, source path, and class
     * path
     */
    public static LibraryPaths getInstance(String name, Path srcPath,
            Path classPath) {
        // A null name becomes "", so equals and hashCode never meet a null name.
        if (name==null) {
            name = "";
        }
        if (srcPath==null) {
            throw new NullArgumentException("null source path");
        }
        if (classPath==null) {
            throw new NullArgumentException("null class path");
        }
        // Both paths are stored as given and are not copied, so immutability depends on Path
        // itself.
        return new LibraryPaths(name, srcPath, classPath);
    }
    
    /**
     * Constructor.
     * @param name the library name.
     * @param srcPath the source path.
     * @param classPath the class path.
     */
    private LibraryPaths(String name, Path srcPath, Path classPath) {
        this.name = name;
        this.sourcePath = srcPath;
        this.classPath = classPath;
    }
    
    /**
     * Returns <tt>true</tt> if this source library is equivalent to the
     * specified library.
     * @param obj an object
     * @return <tt>true</tt> if this source library is equivalent to the
     * specified library
     */
    @Override 
    public boolean equals(Object obj) {
        if (obj==this) {
            return true;
        } else if (!(obj instanceof LibraryPaths)) {
            return false;
        }
        LibraryPaths other = (LibraryPaths)obj;
        // All three fields are non-null by construction, so no null checks are needed here.
        return this.name.equals(other.name) && 
            this.sourcePath.equals(other.sourcePath) && 
            this.classPath.equals(other.classPath);
    }
    
    /**
     * Returns the library name.
     * @return the library name
     */
    public String getLibraryName() {
        return this.name;
    }

    /**
     * Returns the source path.
     * @return the source path
     */
    public Path getSourcePath() {
        return this.sourcePath;
    }
    
    /**
     * Returns the class path.
     * @return the class path
     */
    public Path getClassPath() {
        return this.classPath;
    }
    
    /**
     * Returns a hash code for this source library.
     */
    @Override
    public int hashCode() {
        int hash = this.name.hashCode();
        // With this formula, the hash is name + 31·source + 31·class, so two instances that swap
        // their source and class paths get the same hash. That is allowed, because equals still
        // tells them apart.
        hash += 31 * this.sourcePath.hashCode();
        hash += 31 * this.classPath.hashCode();
        return hash;
    }
    
    /** Name of the source library */
    private final String name;
    /** The source path. */
    private final Path sourcePath;
    /** The class path. */
    private final Path classPath;
}
