package oracle.ide.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.ide.persistence.NameSpace;
import oracle.ide.persistence.NameSpaceVisitor;
import oracle.ide.util.IntHashMap;
import oracle.javatools.assembly.AssemblyException;

/**
 * The NameStore class (here instantiated by a FileTable) represents the entries
 * in a FileTable in-memory.
 */
final class NameStore {
  private static final String DIRECTORY_BLOCK_KEY = "paths";
  private static final String CHANGE_DETECTION_KEY = "token";
  private static final int FILE_BLOCK_SIZE = 50;

  private int size; // total size counting all files in all file entries
  private int numFileBlocks; // current file block count
  private final FileTable fileTable;
  private final NameBlock dirBlock; // directory name block
  private NameBlock[] fileBlocks; // (maybe still spare) file name block(s)
  private byte[] changeDetectionToken; // time stamp of the accompanying data
                                       // file

  /**
   * Reverse look-up map for directory -> file id mappings. The keys are
   * directory paths and the values are maps of file names to file ids.
   */
  private Map<String, Map<String, Integer>> reverseMap;

  /**
   * Reads (in) NameBlocks for both directories and files, and constructs the
   * NameStore for in-memory representation of the name space object data.
   * 
   * @param fileTable Reference for use by validateBlocks - in case invalid
   *        parent IDs are found
   * @param namespace NameSpace previously opened and constructed by
   *        FileTable.open
   * @return Table-like in-memory representation of the names and paths of
   *         files under an associated top-level directory; see getFilePaths
   *         and getDirectoryPaths
   * @throws InvalidFileTableException
   */
  static NameStore getInstance(final FileTable fileTable, NameSpace namespace)
    throws InvalidFileTableException {
    final List<NameBlock> fileBlocks = new ArrayList<NameBlock>();
    final NameBlock[] dirBlock = new NameBlock[1];
    // in an array so that we may have an inner class reference it, since we
    // can't simply assign to a local reference
    final int[] numFiles = new int[1];
    final byte[][] changeDetectionToken = new byte[1][];
    // may be null if the record does not exist

    NameSpaceVisitor visitor = new NameSpaceVisitor() {
        public NameSpaceVisitor.Status visit(String key, byte[] data)
          throws InvalidFileTableException {
          try {
            if (DIRECTORY_BLOCK_KEY.equals(key)) {
              dirBlock[0] = NameBlock.getDirectoryNameBlock(data);
              return NameSpaceVisitor.Status.CONTINUE;
            }
            if (CHANGE_DETECTION_KEY.equals(key)) {
              changeDetectionToken[0] = data;
              return NameSpaceVisitor.Status.CONTINUE;
            }
            // This was a file block, not a directory block
            NameBlock block = NameBlock.getFileNameBlock(data);
            // Block keys are numbers in radix 36 written by getBlockKey, so any key other than the
            // two reserved ones must parse as such a number or visiting fails.
            int blockNum = getBlockNum(key);
            // Records can arrive in any order, so the list is padded with nulls up to blockNum
            // before set is called; set on a missing index would throw.
            int padding = blockNum - fileBlocks.size() + 1;
            if (padding > 0) {
              for (int i = 0; i < padding; i++) {
                fileBlocks.add(null); // pad to ensure valid indices
              }
            }
            // Note that getBlockKey and getBlockNum depend on the fact that the
            // data file namespace block
            // keys don't overlap with other namespace block keys, since this
            // enables new data names to be
            // generated without looking for conflicts.
            fileBlocks.set(blockNum, block);
            numFiles[0] += block.getSize();
            return NameSpaceVisitor.Status.CONTINUE;
          } catch (AssemblyException e) {
            throw new InvalidFileTableException(fileTable, e);
          }
        }
      };

    try {
      namespace.visitRecords(visitor);
      // Without a directory block the stored file blocks are ignored and an empty store is
      // returned, keeping only the change token.
      if (dirBlock[0] != null) {
        NameBlock[] array =
          fileBlocks.toArray(new NameBlock[fileBlocks.size()]);
        validateBlocks(dirBlock[0], array);
        return new NameStore(fileTable, dirBlock[0], array, numFiles[0],
                             changeDetectionToken[0]);
      }
      // Empty NameStore returned when no directory block was stored.
      return new NameStore(fileTable, NameBlock.getEmptyDirectoryBlock(),
                           new NameBlock[0], 0, changeDetectionToken[0]);
    } catch (InvalidFileTableException e) {
      // Rethrown as is so that it is not wrapped a second time by the generic handler below.
      throw e;
    } catch (Exception e) {
      throw new InvalidFileTableException(fileTable, e);
    }
  }

  /**
   * Validate the names blocks by checking for invalid parent IDs for all
   * entries.
   * 
   * @param dirBlock  Directory block for all directory name entries
   * @param fileBlocks File blocks for all file name entries
   * @throws InvalidFileTableException
   */
  private static void validateBlocks(NameBlock dirBlock,
                                     NameBlock[] fileBlocks)
    throws InvalidFileTableException {
    // Every parent id must name an existing directory, so ids must stay below the directory count;
    // the directory block is checked against itself.
    int maxParentId = dirBlock.getSize();
    validateBlock(dirBlock, maxParentId);
    for (NameBlock block : fileBlocks) {
      validateBlock(block, maxParentId);
    }
  }

  private static void validateBlock(NameBlock block, int maxParentId)
    throws InvalidFileTableException {
    int size = block.getSize();
    int[] parentIds = block.getParentIds();
    for (int i = 0; i < size; i++) {
      // Only the upper bound is checked; negative parent ids are not rejected here.
      if (parentIds[i] >= maxParentId) {
        throw new InvalidFileTableException("Invalid parent ID " +
                                            parentIds[i]);
      }
    }
  }

  private NameStore(FileTable fileTable, NameBlock dirBlock,
                    NameBlock[] fileBlocks, int numFiles,
                    byte[] changeDetectionToken) {
    this.fileTable = fileTable;
    this.dirBlock = dirBlock;
    this.fileBlocks = fileBlocks;
    this.size = numFiles;
    this.changeDetectionToken = changeDetectionToken;
    this.numFileBlocks = fileBlocks.length;
  }

  /**
   * Split the given string into items separated by the given character.
   * 
   * @param s string to split
   * @param c separator character
   * @return split parts
   */
  static String[] split(String s, char c) { //NOPMD
    ArrayList<String> result = new ArrayList<String>(10);
    int last = 0;
    // The loop adds only the text before each separator, so anything after the last separator is
    // dropped: "a/b/" gives ["a", "b"], "a/b" gives ["a"] and "" gives an empty array.
    // getDirectoryId relies on this to ignore a file name after the last '/'.
    for (; ; ) {
      int next = s.indexOf(c, last);
      if (next == -1) {
        break;
      }
      result.add(s.substring(last, next));
      last = next + 1;
    }
    return result.toArray(new String[result.size()]);
  }

  /**
   * Return a count of the file entries in the namespace object.
   * 
   * @return number of file entries in this namespace object
   */
  int getSize() {
    return size;
  }

  /**
   * Checks whether changes to the data file since the last disk save operation
   * make this in-memory representation outdated.
   * 
   * @return true if the data file has been modified
   */
  boolean hasChangedOnDisk(NameSpace namespace) {
    byte[] data = namespace.getRecord(CHANGE_DETECTION_KEY);
    // Arrays.equals treats two nulls as equal, so a store loaded without a token and a namespace
    // that still has none count as unchanged.
    return !Arrays.equals(data, changeDetectionToken);
  }

  /**
   * Obtain a file name by ID, without a full path (see getFilePath and
   * getParentPath for parent pathing information).
   * 
   * @param id
   * @return file name
   * @throws InvalidFileTableException
   */
  String getFileName(int id) throws InvalidFileTableException {
    // A file id packs the block number and slot: with 50 entries per block, id 137 is block 2,
    // slot 37. Blocks other than the last must stay full for this arithmetic to hold.
    int blockNum = id / FILE_BLOCK_SIZE;
    if (blockNum >= numFileBlocks) {
      throw new InvalidFileTableException("no file block " + blockNum +
                                          " for ID " + id);
    }
    NameBlock block = fileBlocks[blockNum];
    int i = id - blockNum * FILE_BLOCK_SIZE;
    if (i >= block.getSize()) {
      throw new InvalidFileTableException("no data for ID " + id);
    }
    return block.getName(i);
  }

  /**
   * Obtain the full path name of a file using the directory table and a file
   * table entry.
   * 
   * @param id file id
   * @return full path
   * @throws InvalidFileTableException
   */
  String getFilePath(int id) throws InvalidFileTableException {
    int blockNum = id / FILE_BLOCK_SIZE;
    if (blockNum >= numFileBlocks) {
      throw new InvalidFileTableException("no file block " + blockNum +
                                          " for ID " + id);
    }
    NameBlock block = fileBlocks[blockNum];
    StringBuilder builder = new StringBuilder(100);
    int i = id - blockNum * FILE_BLOCK_SIZE;
    if (i >= block.getSize()) {
      throw new InvalidFileTableException("no data for ID " + id);
    }
    getDirectoryPath(block.getParentId(i), builder);
    builder.append(block.getName(i));
    return builder.toString();
  }

  /**
   * Obtain the full containing path name of a file identified by the numeric
   * file id.
   * 
   * @param id The numeric file id
   * @return parent path
   * @throws InvalidFileTableException
   */
  String getParentPath(int id) throws InvalidFileTableException {
    int blockNum = id / FILE_BLOCK_SIZE;
    if (blockNum >= numFileBlocks) {
      throw new InvalidFileTableException("no file block " + blockNum +
                                          " for ID " + id);
    }
    NameBlock block = fileBlocks[blockNum];
    StringBuilder builder = new StringBuilder(100);
    int i = id - blockNum * FILE_BLOCK_SIZE;
    if (i >= block.getSize()) {
      throw new InvalidFileTableException("no data for ID " + id);
    }
    getDirectoryPath(block.getParentId(i), builder);
    return builder.toString();
  }

  /**
   * Obtain the full path of a directory id; the path will be terminated with a
   * '/'. Specifying a 0 here will return the empty string, as while it is a
   * valid value, it represents no path (and can have no parent relationship).
   * 
   * @param id directory id
   * @return full path of directory with trailing '/'
   * @throws InvalidFileTableException
   */
  String getDirectoryPath(int id) throws InvalidFileTableException {
    StringBuilder builder = new StringBuilder();
    getDirectoryPath(id, builder);
    return builder.toString();
  }

  /**
   * Obtain the file id of a relative path name.
   * 
   * @param relativePath file name with relative path
   * @return -1 usually indicates not found, but 0 can also be returned
   */
  int getFileId(String relativePath) {
    int lastSlash = relativePath.lastIndexOf('/');
    // A path ending in '/' names a directory, not a file, and yields -1.
    if (lastSlash < relativePath.length() - 1) {
      int dirId =
        getDirectoryId(relativePath.substring(0, lastSlash + 1));
      if (dirId != -1) {
        String filename = relativePath.substring(lastSlash + 1);
        for (int i = 0; i < numFileBlocks; i++) {
          int j = fileBlocks[i].locate(dirId, filename);
          if (j != -1) {
            // Converts the slot within block i back to a global file id, e.g. slot 3 of block 2
            // gives 103.
            return i * FILE_BLOCK_SIZE + j;
          }
        }
      }
    }
    return -1;
  }

  /**
   * Obtain the id of a directory name entry by parent ID and name; can return
   * -1 as well as 0.
   * 
   * @param parentId directory ID of the directory to search in
   * @param name directory name
   * @return ID of the directory specified in parentId containing name
   */
  int getDirectoryId(int parentId, String name) {
    return dirBlock.locate(parentId, name);
  }

  /**
   * Obtain the id of a path name entry with a relative path, where the path
   * must end in a '/' to match a directory; can return -1 as well as 0.
   * 
   * @param relativePath relative path to directory
   * @return ID of the directory specified in relativePath
   */
  int getDirectoryId(String relativePath) {
    // Directory id 0 is the root with an empty path, so the search starts there; an empty path
    // returns 0.
    int current = 0;
    String[] segments = split(relativePath, '/');
    for (String segment : segments) {
      current = dirBlock.locate(current, segment);
      if (current == -1) {
        break;
      }
    }
    return current;
  }

  /**
   * Obtain the id of a path name entry with a relative path, where the path
   * must end in a '/' to match a directory, and where the parent of the final
   * path component may be returned with nonmatching path information.
   * 
   * @param relativePath relative path to directory
   * @return ID of the directory specified in relativePath
   */
  int getClosestDirectoryId(String relativePath) {
    // With no directories there is not even a root, so -1 is returned instead of 0.
    if (dirBlock.getSize() == 0) {
      return -1;
    }
    int current = 0;
    String[] segments = split(relativePath, '/');
    for (String segment : segments) {
      // Stops at the first segment that is missing and returns the deepest directory matched so
      // far.
      int next = dirBlock.locate(current, segment);
      if (next == -1) {
        break;
      }
      current = next;
    }
    return current;
  }

  /**
   * Obtain an unsorted array of all file paths in this name store.
   * 
   * @return array of all file paths
   */
  String[] getFilePaths() throws InvalidFileTableException {
    // Sized by the file count, so it relies on visitFiles visiting every file once with no early
    // stop.
    final String[] paths = new String[size];
    visitFiles(new FileTableVisitor() {
        private int i;
        public Result visitFile(int id, String parentPath, String fileName,
                                FileChange.Type type) {
          paths[i++] = parentPath + fileName;
          return Result.CONTINUE;
        }
      });

    return paths;
  }

  /**
   * Implements the FileTableVisitor interface to visit all the file entries in
   * an unsorted manner.
   * 
   * @param visitor FileTableVisitor implementation
   * @throws InvalidFileTableException
   */
  void visitFiles(FileTableVisitor visitor) throws InvalidFileTableException {
    String[] dirCache = new String[dirBlock.getSize()];
    int[] parentIds = dirBlock.getParentIds();
    String[] names = dirBlock.getNames();
    if (dirCache.length > 0) {
      dirCache[0] = "";
    }
    StringBuilder builder = new StringBuilder(100);
    // Parent ids are assumed to be smaller than the child id, so each parent's path is already
    // cached when the child is built.
    for (int i = 1; i < dirCache.length; i++) {
      builder.setLength(0);
      builder.append(dirCache[parentIds[i]]);
      builder.append(names[i]);
      builder.append('/');
      dirCache[i] = builder.toString();
    }
    int i = 0;
    for (int b = 0; b < numFileBlocks; b++) {
      NameBlock block = fileBlocks[b];
      int size = block.getSize();
      parentIds = block.getParentIds();
      names = block.getNames();
      FileChange.Type[] types = block.getTypes();
      // i keeps counting across blocks so it equals the global file id, since earlier blocks are
      // full.
      for (int f = 0; f < size; f++, i++) {
        if (visitor.visitFile(i, dirCache[parentIds[f]], names[f], types[f]) !=
            FileTableVisitor.Result.CONTINUE) {
          // Ends the whole walk; later blocks are not visited.
          return;
        }
      }
    }
  }

  /**
   * Implements the FileTableVisitor interface to visit the file entries of a
   * given directory id in an unsorted manner.
   * 
   * @param id directory id
   * @param visitor FileTableVisitor implementation
   * @throws InvalidFileTableException
   */
  void visitFiles(int id, FileTableVisitor visitor)
    throws InvalidFileTableException {
    String dirPath = getDirectoryPath(id);
    int i = 0;
    for (int b = 0; b < numFileBlocks; b++) {
      NameBlock block = fileBlocks[b];
      int size = block.getSize();
      int[] parentIds = block.getParentIds();
      String[] names = block.getNames();
      FileChange.Type[] types = block.getTypes();
      for (int f = 0; f < size; f++, i++) {
        if (parentIds[f] == id &&
            visitor.visitFile(i, dirPath, names[f], types[f]) !=
            FileTableVisitor.Result.CONTINUE) {
          // As above, the whole walk ends when the visitor stops.
          return;
        }
      }
    }
  }

  /**
   * Obtain an unsorted array of all directory paths in this name store.
   * 
   * @return array of all directory paths
   */
  String[] getDirectoryPaths() throws InvalidFileTableException {
    // Directory 0 is the root and is left out, so the array has one entry fewer than the directory
    // count; an empty directory block would give a negative length here.
    int length = dirBlock.getSize() - 1;
    String[] paths = new String[length];
    for (int i = 1; i < (length + 1); i++) {
      // important: start at 1 here, not 0; directory ID 0 is predefined.
      paths[i - 1] = getDirectoryPath(i);
    }
    return paths;
  }

  private void getDirectoryPath(int id, StringBuilder builder)
    throws InvalidFileTableException {
    // The root adds nothing to the path and ends the recursion up the parent chain.
    if (id != 0) { // id 0 is but a magic number
      if (id < dirBlock.getSize()) {
        getDirectoryPath(dirBlock.getParentId(id), builder);
        builder.append(dirBlock.getName(id));
        builder.append('/');
      } else {
        throw new InvalidFileTableException("Invalid directory ID " + id);
      }
    }
  }

  /**
   * Obtain the given directory id's subdirectory names, in no particular order.
   * Removed directories are skipped.
   * 
   * @param id directory id
   * @return array of subdirectory names
   */
  Collection<String> getSubdirectories(int id) {
    ArrayList<String> result = new ArrayList<String>(10);
    int[] parentIds = dirBlock.getParentIds();
    String[] names = dirBlock.getNames();
    for (int i = 0; i < parentIds.length; i++) {
      // The root is its own parent, so i != id keeps a directory from being listed as its own
      // subdirectory.
      if (parentIds[i] == id && i != id && !isDirectoryRemoved(i)) {
        result.add(names[i]);
      }
    }
    return result;
  }

  /**
   * Adds a new file table entry at the end with the given directory id and
   * file name.
   * 
   * @param directoryId
   * @param name
   * @return file id
   * @throws InvalidFileTableException
   */
  int addFile(int directoryId, String name)
    throws InvalidFileTableException {
    NameBlock lastBlock = null;
    if (numFileBlocks > 0) {
      lastBlock = fileBlocks[numFileBlocks - 1];
    }
    // A new block is started only when the last one holds exactly FILE_BLOCK_SIZE entries, which
    // keeps every earlier block full and file ids contiguous, so the new id always equals size.
    if (lastBlock == null || lastBlock.getSize() == FILE_BLOCK_SIZE) {
      lastBlock =
        NameBlock.getFileBlock(new int[FILE_BLOCK_SIZE],
                               new String[FILE_BLOCK_SIZE],
                               new FileChange.Type[FILE_BLOCK_SIZE], 0);
      if (numFileBlocks == fileBlocks.length) {
        int oldCapacity = fileBlocks.length;
        // Grows the block array by about half plus one, so an empty array of length 0 becomes 1
        // and a length of 4 becomes 7.
        int newCapacity = oldCapacity * 3 / 2 + 1;
        fileBlocks = Arrays.copyOf(fileBlocks, newCapacity);
      }
      fileBlocks[numFileBlocks++] = lastBlock;
    }
    lastBlock.add(directoryId, name);
    //If reverseMap was built keep it updated.
    if (reverseMap != null && !reverseMap.isEmpty()) {
      String path = getDirectoryPath(directoryId);
      reverseMap.get(path).put(name, size);
    }
    // Returns the id before incrementing; the id is the old total count, which matches blockNum *
    // 50 + slot only while all earlier blocks are full.
    return size++;
  }

  /**
   * Adds a new directory table entry at the end with the given parent id and
   * name.
   * 
   * @param parentId
   * @param name
   * @return directory id
   * @throws InvalidFileTableException
   */
  int addDirectory(int parentId, String name)
    throws InvalidFileTableException {
    // The new directory's id is its position, which is the count before adding.
    int id = dirBlock.getSize();
    dirBlock.add(parentId, name);
    //If reverseMap was built keep it updated.
    if (reverseMap != null && !reverseMap.isEmpty()) {
      String path = getDirectoryPath(id);
      reverseMap.put(path, new HashMap<String, Integer>());
    }
    return id;
  }

  /**
   * Sets the file type for the file entry specified by the given file id.
   * 
   * @param id
   * @param type
   * @throws InvalidFileTableException
   */
  void setFileChangeType(int id, FileChange.Type type)
    throws InvalidFileTableException {
    int blockNum = id / FILE_BLOCK_SIZE;
    if (blockNum >= numFileBlocks) {
      throw new InvalidFileTableException("no file block " + blockNum +
                                          " for ID " + id);
    }
    NameBlock block = fileBlocks[blockNum];
    int i = id - blockNum * FILE_BLOCK_SIZE;
    if (i >= block.getSize()) {
      throw new InvalidFileTableException("no data for ID " + id);
    }
    block.setType(i, type);
  }

  /**
   * Indicates whether the specified directory was removed.
   * 
   * @param id
   * @return true if removed, otherwise false
   */
  boolean isDirectoryRemoved(int id) {
    return dirBlock.getType(id) == FileChange.Type.REMOVED;
  }
  
  /**
   * Gets the file type for the file specified by the given file id.
   * 
   * @param id
   * @return file change type; may be null if unknown or unchanged type
   * @throws InvalidFileTableException
   */
  FileChange.Type getFileChangeType(int id)
    throws InvalidFileTableException {
    int blockNum = id / FILE_BLOCK_SIZE;
    if (blockNum >= numFileBlocks) {
      throw new InvalidFileTableException("no file block " + blockNum +
                                          " for ID " + id);
    }
    NameBlock block = fileBlocks[blockNum];
    int i = id - blockNum * FILE_BLOCK_SIZE;
    if (i >= block.getSize()) {
      throw new InvalidFileTableException("no data for ID " + id);
    }
    return block.getType(i);
  }

  /**
   * Save the tables (of directory and file names) to disk. Updates the change
   * detection token necessary for distinguishing changes of session
   * structuring information in the data file.
   * 
   * @param namespace NameSpace previously opened and constructed by
   *        FileTable.open
   * @throws InvalidFileTableException
   */
  void save(NameSpace namespace) throws InvalidFileTableException {
    try {
      boolean dirty = false;
      // Only changed blocks are rewritten, and the token is renewed only when something was
      // written, so other readers see a change through hasChangedOnDisk.
      if (dirBlock.isDirty()) {
        dirty = true;
        dirBlock.putRecord(namespace, DIRECTORY_BLOCK_KEY);
      }
      for (int i = 0; i < numFileBlocks; i++) {
        NameBlock block = fileBlocks[i];
        if (block.isDirty()) {
          dirty = true;
          // Block keys are the block index in radix 36, matching getBlockNum on load.
          block.putRecord(namespace, getBlockKey(i));
        }
      }
      if (dirty) {
        changeDetectionToken = getChangeDetectionToken();
        namespace.putRecord(CHANGE_DETECTION_KEY, changeDetectionToken);
      }
    } catch (AssemblyException e) {
      throw new InvalidFileTableException(fileTable, e);
    }
  }

  /**
   * Removes everything except files and subdirectories under the specified
   * visited.
   * 
   * @param visited map of files and subdirectories to keep
   * @return map of files and subdirectories that were not visited
   */
  IntHashMap removeUnvisited(IntHashMap visited) {
    IntHashMap removed = new IntHashMap();
    for (int i = 0; i < numFileBlocks; i++) {
      fileBlocks[i].keepOnlyChildren(visited, removed, i * FILE_BLOCK_SIZE);
    }
    dirBlock.keepOnly(visited);
    return removed;
  }

  /**
   * Removes everything except files and subdirectories under the specified
   * visited.
   * 
   * @param visited files and subdirectories to keep.
   * @param dirId directory ID
   * @param recurse recursion flag used when collecting the unvisited
   *        directories.
   * @return Map of files and subdirectories that were not visited.
   */
  IntHashMap removeUnvisited(IntHashMap visited, int dirId,
                             boolean recurse) {
    IntHashMap removed = new IntHashMap();
    // Directories are only marked REMOVED, not deleted, so directory ids stay stable.
    IntHashMap unvisited = dirBlock.getUnvisited(visited, dirId, recurse);
    if (!unvisited.isEmpty()) {
      for (int i = 0; i < numFileBlocks; i++) {
        fileBlocks[i].removeChildren(unvisited, removed, i * FILE_BLOCK_SIZE);
      }
      for (int i : unvisited.keySet()) {
        dirBlock.setType(i, FileChange.Type.REMOVED);
      }
    }
    return removed;
  }

  /**
   * Creates a mapping from the full path of the file to the file id.
   * 
   * @return file map
   */
  Map<String, Integer> getFileMap() {
    Map<String, Integer> map = new HashMap<String, Integer>(size);
    String[] fullPaths = new String[dirBlock.getSize()];
    int[] dirParentIds = dirBlock.getParentIds();
    String[] dirNames = dirBlock.getNames();
    if (fullPaths.length > 0) {
      fullPaths[0] = "";
      for (int i = 1; i < fullPaths.length; i++) {
        // Relies on parents having smaller ids than their children so that fullPaths of the parent
        // is already filled.
        fullPaths[i] = fullPaths[dirParentIds[i]] + dirNames[i] + "/";
      }
    }
    for (int i = 0; i < numFileBlocks; i++) {
      NameBlock block = fileBlocks[i];
      int[] parentIds = block.getParentIds();
      String[] names = block.getNames();
      int baseId = i * FILE_BLOCK_SIZE;
      for (int j = 0; j < block.getSize(); j++) {
        map.put(fullPaths[parentIds[j]] + names[j], baseId + j);
      }
    }
    return map;
  }

  /**
   * Return a mapping of file names -> file id for all files in the given
   * directory.
   * 
   * @param directoryPath relative path of the directory, with trailing '/',
   *        whose file map is requested
   * 
   * @return file map
   */
  Map<String, Integer> getFileMap(String directoryPath) {
    Map<String, Integer> map;
    buildReverseMap();
    map = reverseMap.get(directoryPath);
    if (map == null) {
      return Collections.emptyMap();
    }
    // Returns a copy so callers cannot change the cached reverse map.
    return new HashMap<String, Integer>(map);
  }
  
  /**
   * Deletes internal directory -> file id map structure to reclaim memory.
   * Subsequent calls to getFileMap(String) rebuild the map.
   */
  void clearReverseMap() {
    reverseMap = null;
  }

  private void buildReverseMap() {
    // Built lazily once and kept until clearReverseMap; addFile and addDirectory keep it current
    // meanwhile.
    if (reverseMap != null) {
      return;
    }
    reverseMap = new HashMap<String, Map<String, Integer>>();
    String[] fullPaths = new String[dirBlock.getSize()];
    int[] dirParentIds = dirBlock.getParentIds();
    String[] dirNames = dirBlock.getNames();
    if (fullPaths.length > 0) {
      fullPaths[0] = "";
      reverseMap.put(fullPaths[0], new HashMap<String, Integer>());
      for (int i = 1; i < fullPaths.length; i++) {
        fullPaths[i] = fullPaths[dirParentIds[i]] + dirNames[i] + "/";
        reverseMap.put(fullPaths[i], new HashMap<String, Integer>());
      }
    }
    for (int i = 0; i < numFileBlocks; i++) {
      NameBlock block = fileBlocks[i];
      int[] parentIds = block.getParentIds();
      String[] names = block.getNames();
      int baseId = i * FILE_BLOCK_SIZE;
      for (int j = 0; j < block.getSize(); j++) {
        reverseMap.get(fullPaths[parentIds[j]]).put(names[j], baseId + j);
      }
    }
  }

  private static final String getBlockKey(int blockNum) {
    return Integer.toString(blockNum,
                            Character.MAX_RADIX); // same as 36
  }

  private static final int getBlockNum(String key) {
    return Integer.parseInt(key, Character.MAX_RADIX); // same as 36
  }

  private byte[] getChangeDetectionToken() {
    // Generate a time stamp here for comparison with loaded tokens.
    long time = System.nanoTime();
    byte[] token = new byte[8];

    // Stores the time stamp big-endian, with the most significant byte first in token[0].
    token[7] = (byte)(time >>> 0);
    token[6] = (byte)(time >>> 8);
    token[5] = (byte)(time >>> 16);
    token[4] = (byte)(time >>> 24);
    token[3] = (byte)(time >>> 32);
    token[2] = (byte)(time >>> 40);
    token[1] = (byte)(time >>> 48);
    token[0] = (byte)(time >>> 56);

    return token;
  }
}
