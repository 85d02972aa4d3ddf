/*
 * Stores one device's credentials as a JSON file in a storage directory, creating random ones the
 * first time they are asked for. Every public method first makes sure the directory exists, then
 * runs its work under a JVM-wide monitor and an exclusive OS lock on a separate lock file. Inside
 * the lock the current file is read, or new credentials are generated and written. Any change is
 * written to a temp file, moved over the identity file and given owner-only permissions. Malformed
 * content raises IdentityCorruptedException, while I/O and permission failures raise
 * IdentityStorageException.
 */
package com.tormezo.windows.identity

import com.tormezo.windows.model.ActivationStatus
import com.tormezo.windows.model.DeviceCredentials
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import org.json.JSONException
import org.json.JSONObject

/**
 * Each instance works on one directory, but all instances in the JVM share the companion monitor,
 * so they are serialized even when their directories differ.
 */
class WindowsIdentityStorage(
    private val storageDirectory: File = getDefaultStorageDirectory()
) {

    companion object {
        /**
         * All three files sit in the same directory, so the temp file and the identity file share
         * one filesystem, which the atomic move needs.
         */
        private const val IDENTITY_FILE_NAME = "identity.json"
        private const val TEMP_FILE_NAME = "identity.json.tmp"
        private const val LOCK_FILE_NAME = "identity.json.lock"

        /**
         * Lock síncrono para serializar operações read-modify-write dentro do
         * mesmo processo JVM, aplicado antes da trava de arquivo do SO.
         */
        private val jvmProcessLock = Any()

        /**
         * A null or blank APPDATA falls back to a hidden folder under user.home, so the default
         * path is stable even where APPDATA is not set.
         */
        fun getDefaultStorageDirectory(): File {
            val appData = System.getenv("APPDATA")
            return if (!appData.isNullOrBlank()) {
                File(appData, "TormeZo")
            } else {
                File(System.getProperty("user.home"), ".tormezo")
            }
        }
    }

    /**
     * Each access builds a fresh File from the fixed storageDirectory, so every path always points
     * into the same directory.
     */
    private val identityFile: File
        get() = File(storageDirectory, IDENTITY_FILE_NAME)

    private val tempFile: File
        get() = File(storageDirectory, TEMP_FILE_NAME)

    private val lockFile: File
        get() = File(storageDirectory, LOCK_FILE_NAME)

    /**
     * Carrega as credenciais existentes do arquivo seguro. Caso não existam,
     * novas credenciais são geradas e persistidas atomicamente. Um arquivo
     * corrompido resulta em [IdentityCorruptedException].
     */
    fun getOrInitializeCredentials(): DeviceCredentials {
        ensureStorageDirectoryExists()

        // The existence check and any generation happen under one lock, so two processes that
        // start with no file cannot each write different ids. The second one finds and loads the
        // first one's file.
        return executeWithFileLock {
            getOrInitializeCredentialsInternal()
        }
    }

    /**
     * Atualiza o status de ativação e a data da última verificação,
     * persistindo de forma atômica sob a trava compartilhada.
     */
    fun updateStatus(
        status: ActivationStatus,
        lastCheckedAt: Long = System.currentTimeMillis()
    ): DeviceCredentials {
        ensureStorageDirectoryExists()

        return executeWithFileLock {
            // Garante que estamos lendo o estado real/mais recente do arquivo
            val current = getOrInitializeCredentialsInternal()
            // copy keeps deviceId, key, createdAt and primaryListId as they were read. For
            // example, a stored primaryListId "abc" survives a status update unchanged.
            val updated = current.copy(
                status = status,
                lastCheckedAt = lastCheckedAt
            )
            // The object returned is the one just written. If no file existed, it is written
            // twice: first with WAITING_ACTIVATION, then with the new status.
            saveCredentialsAtomicInternal(updated)
            updated
        }
    }

    /**
     * Atualiza o identificador da lista primária, persistindo atomicamente de
     * forma segura e sem afetar/sobrescrever atualizações recentes de status.
     */
    fun savePrimaryListId(primaryListId: String?): DeviceCredentials {
        ensureStorageDirectoryExists()

        return executeWithFileLock {
            // Garante que estamos lendo o estado real/mais recente do arquivo
            val current = getOrInitializeCredentialsInternal()
            // Both null and a blank string are allowed here. A blank value is written as given,
            // but it loads back as null.
            val updated = current.copy(primaryListId = primaryListId)
            saveCredentialsAtomicInternal(updated)
            updated
        }
    }

    /**
     * Consulta o identificador local da lista primária associada a este dispositivo.
     */
    fun getPrimaryListId(): String? {
        // Even this read takes the lock and can create the identity file when none exists.
        return getOrInitializeCredentials().primaryListId
    }

    /**
     * Lógica interna de inicialização/carregamento (deve ser executada DENTRO da
     * trava compartilhada). Não adquire a trava para evitar chamadas aninhadas/bloqueios.
     */
    private fun getOrInitializeCredentialsInternal(): DeviceCredentials {
        // Only a missing file leads to new credentials. A file that exists but cannot be parsed
        // throws and is never replaced by this path.
        return if (identityFile.exists()) {
            loadExistingCredentialsInternal()
        } else {
            val newDeviceId = WindowsDeviceIdentifierGenerator.generateDeviceId()
            val newKey = WindowsDeviceIdentifierGenerator.generateKey()
            val now = System.currentTimeMillis()
            // createdAt and lastCheckedAt get the same timestamp on creation.
            val newCredentials = DeviceCredentials(
                deviceId = newDeviceId,
                key = newKey,
                status = ActivationStatus.WAITING_ACTIVATION,
                createdAt = now,
                lastCheckedAt = now,
                primaryListId = null
            )
            // The new credentials are saved before they are returned, so the next call loads the
            // same deviceId and key instead of generating others.
            saveCredentialsAtomicInternal(newCredentials)
            newCredentials
        }
    }

    /**
     * Executa uma operação de I/O de forma segura utilizando o sistema de travamento do SO (FileLock)
     * isolado por instância de armazenamento, aliado a uma trava JVM síncrona e em memória para
     * prevenir conflitos de invocação concorrente no mesmo processo.
     */
    private fun <T> executeWithFileLock(action: () -> T): T {
        ensureStorageDirectoryExists()
        // Tranca em memória na JVM para evitar corridas internas
        return synchronized(jvmProcessLock) {
            try {
                // tenta travar o arquivo exclusivamente via SO
                RandomAccessFile(lockFile, "rw").use { raf ->
                    val channel = raf.channel
                    channel.use {
                        // Adquire um lock exclusivo do SO para sincronização entre diferentes processos/instâncias
                        val lock = channel.lock()
                        try {
                            action()
                        } finally {
                            // The lock is released before channel.use and raf.use close the
                            // channel and the file.
                            lock.release()
                        }
                    }
                }
            } catch (e: IdentityCorruptedException) {
                throw e
            } catch (e: IdentityStorageException) {
                throw e
            } catch (e: Exception) {
                throw IdentityStorageException("Falha ao adquirir trava de arquivo para inicialização da identidade", e)
            }
        }
    }

    private fun loadExistingCredentialsInternal(): DeviceCredentials {
        val content = try {
            // Trimming makes a file that holds only whitespace count as empty below.
            identityFile.readText(Charsets.UTF_8).trim()
        } catch (e: Exception) {
            throw IdentityStorageException("Falha na leitura do arquivo de identidade", e)
        }

        if (content.isBlank()) {
            throw IdentityCorruptedException("Arquivo de identidade existente está vazio")
        }

        return parseAndValidateJsonContent(content)
    }

    private fun parseAndValidateJsonContent(jsonStr: String): DeviceCredentials {
        val jsonObj = try {
            // Text that is not a JSON object, or has trailing garbage, fails here.
            JSONObject(jsonStr)
        } catch (e: JSONException) {
            throw IdentityCorruptedException("Formato JSON inválido no arquivo de identidade", e)
        }

        // The three strings and created_at are required, while last_checked_at and primary_list_id
        // may be missing or null.
        val deviceId = extractStrictString(jsonObj, "device_id")
        val key = extractStrictString(jsonObj, "activation_key")
        val statusStr = extractStrictString(jsonObj, "status")
        val createdAt = extractStrictLong(jsonObj, "created_at")
        val lastCheckedAt = extractOptionalStrictLong(jsonObj, "last_checked_at")
        val primaryListId = extractOptionalStrictString(jsonObj, "primary_list_id")

        // Validar formatos internos (corrupção lógica/malformação)
        if (!WindowsDeviceIdentifierGenerator.isValidDeviceId(deviceId)) {
            throw IdentityCorruptedException("Formato do identificador de dispositivo inválido")
        }
        if (!WindowsDeviceIdentifierGenerator.isValidKey(key)) {
            throw IdentityCorruptedException("Formato da chave de ativação inválido")
        }

        // The match ignores case, so "waiting_activation" loads as WAITING_ACTIVATION. The next
        // save writes the enum name in its own case.
        val status = ActivationStatus.entries.find { it.name.equals(statusStr, ignoreCase = true) }
            ?: throw IdentityCorruptedException("Valor do campo 'status' não reconhecido: $statusStr")

        return DeviceCredentials(
            deviceId = deviceId,
            key = key,
            status = status,
            createdAt = createdAt,
            lastCheckedAt = lastCheckedAt,
            primaryListId = primaryListId
        )
    }

    private fun extractStrictString(jsonObj: JSONObject, fieldName: String): String {
        // A key holding JSON null counts the same as a missing key.
        if (!jsonObj.has(fieldName) || jsonObj.isNull(fieldName)) {
            throw IdentityCorruptedException("Campo obrigatório '$fieldName' ausente ou nulo")
        }
        val value = jsonObj.get(fieldName)
        // Values are not coerced, so a number such as 123 in a string field is rejected rather
        // than turned into "123".
        if (value !is String) {
            throw IdentityCorruptedException("Tipo do campo '$fieldName' inválido (esperado String, recebido ${value.javaClass.simpleName})")
        }
        return value
    }

    private fun extractOptionalStrictString(jsonObj: JSONObject, fieldName: String): String? {
        if (!jsonObj.has(fieldName) || jsonObj.isNull(fieldName)) {
            return null
        }
        val value = jsonObj.get(fieldName)
        if (value !is String) {
            throw IdentityCorruptedException("Tipo do campo '$fieldName' inválido (esperado String, recebido ${value.javaClass.simpleName})")
        }
        // A blank string is treated like an absent value. For example, "primary_list_id": " "
        // loads as null.
        return if (value.isBlank()) null else value
    }

    private fun extractStrictLong(jsonObj: JSONObject, fieldName: String): Long {
        if (!jsonObj.has(fieldName) || jsonObj.isNull(fieldName)) {
            throw IdentityCorruptedException("Campo obrigatório '$fieldName' ausente ou nulo")
        }
        val value = jsonObj.get(fieldName)
        // Small numbers parse as Int and large ones as Long, so both are accepted. For example, 42
        // becomes 42L. Decimals such as 1.5, and numeric strings such as "42", are rejected.
        return when (value) {
            is Long -> value
            is Int -> value.toLong()
            else -> throw IdentityCorruptedException("Tipo do campo '$fieldName' inválido (esperado inteiro Long/Int, recebido ${value.javaClass.simpleName})")
        }
    }

    private fun extractOptionalStrictLong(jsonObj: JSONObject, fieldName: String): Long? {
        if (!jsonObj.has(fieldName) || jsonObj.isNull(fieldName)) {
            return null
        }
        val value = jsonObj.get(fieldName)
        return when (value) {
            is Long -> value
            is Int -> value.toLong()
            else -> throw IdentityCorruptedException("Tipo do campo '$fieldName' inválido (esperado inteiro Long/Int, recebido ${value.javaClass.simpleName})")
        }
    }

    private fun saveCredentialsAtomicInternal(credentials: DeviceCredentials) {
        val jsonObj = JSONObject().apply {
            put("device_id", credentials.deviceId)
            put("activation_key", credentials.key)
            put("status", credentials.status.name)
            put("created_at", credentials.createdAt)
            // Null fields are written as explicit JSON null, which the optional extractors read
            // back as null.
            put("last_checked_at", credentials.lastCheckedAt ?: JSONObject.NULL)
            put("primary_list_id", credentials.primaryListId ?: JSONObject.NULL)
        }

        // Indenting by 2 only affects layout. The parser reads the output the same either way.
        val content = jsonObj.toString(2)

        try {
            // Grava o conteúdo no arquivo temporário em UTF-8
            tempFile.writeText(content, Charsets.UTF_8)

            // Aplica proteções restritas de segurança no arquivo temporário
            setRestrictedPermissions(tempFile)

            // Efetua o rename atômico substituindo o arquivo existente (evita corrupção parcial)
            Files.move(
                tempFile.toPath(),
                identityFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )

            // Garante permissões restritas na identidade final
            setRestrictedPermissions(identityFile)
        } catch (e: IdentityStorageException) {
            throw e
        } catch (e: Exception) {
            // Limpeza do arquivo temporário em caso de erro
            if (tempFile.exists()) {
                runCatching { tempFile.delete() }
            }
            throw IdentityStorageException("Falha de gravação atômica da identidade", e)
        }
    }

    private fun ensureStorageDirectoryExists() {
        // Permissions are applied only when this call creates the directory. An existing directory
        // keeps the permissions it already has.
        if (!storageDirectory.exists()) {
            val created = storageDirectory.mkdirs()
            // mkdirs returns false when another thread or process created the directory first. The
            // second exists check lets that case continue.
            if (!created && !storageDirectory.exists()) {
                throw IdentityStorageException("Não foi possível criar o diretório de armazenamento de identidade")
            }
            // Define permissões estritas no diretório de armazenamento
            setRestrictedPermissions(storageDirectory)
        }
    }

    private fun setRestrictedPermissions(file: File) {
        val path = file.toPath()
        try {
            val fileStore = Files.getFileStore(path)
            val aclView = Files.getFileAttributeView(path, AclFileAttributeView::class.java)
            // The ACL path is used only when the view exists and the store reports "acl" support.
            if (aclView != null && fileStore.supportsFileAttributeView("acl")) {
                val owner = Files.getOwner(path)
                val aclEntry = AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPrincipal(owner)
                    .setPermissions(
                        AclEntryPermission.READ_DATA,
                        AclEntryPermission.WRITE_DATA,
                        AclEntryPermission.APPEND_DATA,
                        AclEntryPermission.READ_NAMED_ATTRS,
                        AclEntryPermission.WRITE_NAMED_ATTRS,
                        AclEntryPermission.EXECUTE,
                        AclEntryPermission.DELETE,
                        AclEntryPermission.READ_ATTRIBUTES,
                        AclEntryPermission.WRITE_ATTRIBUTES,
                        AclEntryPermission.READ_ACL,
                        AclEntryPermission.WRITE_ACL,
                        AclEntryPermission.SYNCHRONIZE
                    )
                    .build()
                // Assigning a one-entry list replaces every existing entry, so only the owner
                // keeps any access.
                aclView.acl = listOf(aclEntry)
            } else if (fileStore.supportsFileAttributeView("posix")) {
                // POSIX fallback
                val posixPermissions = setOf(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE,
                    PosixFilePermission.OWNER_EXECUTE
                )
                // This gives the owner read, write and execute and removes all group and other
                // permissions.
                Files.setPosixFilePermissions(path, posixPermissions)
            } else {
                // Fallback: habilita leitura/escrita apenas para o dono
                file.setReadable(true, true)
                file.setWritable(true, true)
            }
        } catch (e: Exception) {
            // Every permission error is wrapped, and the save path passes it through without
            // wrapping it again.
            throw IdentityStorageException("Falha ao aplicar permissões restritas de segurança no arquivo", e)
        }
    }
}
