package com.amazonaws.iot.greengrass.streammanager.common;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

/**
 * Helpers for applying POSIX file permissions.
 */
public final class Permission {

    private Permission() { }

    /**
     * Read and write for owner, group and others, with no execute bits.
     */
    public static final Set<PosixFilePermission> OWNER_GROUP_OTHERS_READ_WRITE =
        ImmutableSet.of(
            PosixFilePermission.OWNER_READ,
            PosixFilePermission.OWNER_WRITE,
            PosixFilePermission.GROUP_READ,
            PosixFilePermission.GROUP_WRITE,
            PosixFilePermission.OTHERS_READ,
            PosixFilePermission.OTHERS_WRITE);

    public static final Set<PosixFilePermission> OWNER_GROUP_OTHERS_READ_WRITE_EXEC =
        ImmutableSet.of(
            PosixFilePermission.OWNER_READ,
            PosixFilePermission.OWNER_WRITE,
            PosixFilePermission.OWNER_EXECUTE,
            PosixFilePermission.GROUP_READ,
            PosixFilePermission.GROUP_WRITE,
            PosixFilePermission.GROUP_EXECUTE,
            PosixFilePermission.OTHERS_READ,
            PosixFilePermission.OTHERS_WRITE,
            PosixFilePermission.OTHERS_EXECUTE);

    /**
     * Read and write for the owner only: the stream files, which no other local user may change.
     */
    public static final Set<PosixFilePermission> OWNER_READ_WRITE =
        ImmutableSet.of(
            PosixFilePermission.OWNER_READ,
            PosixFilePermission.OWNER_WRITE);

    /**
     * Read, write and execute for the owner only: the stream folders.
     */
    public static final Set<PosixFilePermission> OWNER_READ_WRITE_EXEC =
        ImmutableSet.of(
            PosixFilePermission.OWNER_READ,
            PosixFilePermission.OWNER_WRITE,
            PosixFilePermission.OWNER_EXECUTE);

    @FunctionalInterface
    public interface PosixFilePermissionGetter {
        Set<PosixFilePermission> get(Path path, LinkOption... options) throws IOException;
    }

    @FunctionalInterface
    public interface PosixFilePermissionSetter {
        Path set(Path path, Set<PosixFilePermission> perms) throws IOException;
    }

    /**
     * Sets the permissions on the specified file only if they need to be updated.
     *
     * @param path path to the file
     * @param desiredPermissions desired permissions on the file
     * @throws IOException throws if unable to get/set the permissions
     */
    public static void conditionalSetPosixPermissions(
            final Path path, final Set<PosixFilePermission> desiredPermissions)
            throws IOException {
        conditionalSetPosixPermissions(
                path,
                desiredPermissions,
                Files::getPosixFilePermissions,
                Files::setPosixFilePermissions);
    }

    /**
     * Getter and setter are injectable so the logic can be exercised without a real file system.
     */
    static void conditionalSetPosixPermissions(
            final Path path,
            final Set<PosixFilePermission> desiredPermissions,
            final PosixFilePermissionGetter getter,
            final PosixFilePermissionSetter setter)
            throws IOException {
        try {
            Set<PosixFilePermission> actualPermissions = getter.get(path);
            // Set equality ignores order; the setter runs only when the sets differ, skipping a
            // write when permissions already match.
            if (!actualPermissions.equals(desiredPermissions)) {
                setter.set(path, desiredPermissions);
            }
        } catch (IOException e) {
            // Propagate the IOException up as is
            throw e;
        } catch (Exception e) {
            // Wrap and throw if other exception occurs
            throw new IOException(e);
        }
    }
}
