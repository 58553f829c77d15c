package ch.admin.smclient.service;

import ch.admin.smclient.service.repository.FileRepository;

import org.springframework.stereotype.Component;

/**
 * The version name of the repository of message definitions (the same for every mandant).
 */
@Component
public class RepositoryVersionInfo {

    private final FileRepository fileRepository;

    public RepositoryVersionInfo(FileRepository fileRepository) {
        this.fileRepository = fileRepository;
    }

    public String getVersionName(String sedexId) {
        return fileRepository.getConfiguration().getString("repository.versionName");
    }
}
